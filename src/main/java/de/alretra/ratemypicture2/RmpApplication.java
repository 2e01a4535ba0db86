/*
 * Sets up process-wide services when the app process starts. These are ACRA crash reporting
 * (initialised, then switched off), Google Analytics in dry-run mode, the Universal Image Loader
 * singleton with its default display options, the Reservoir store and the Facebook SDK. The
 * analytics tracker is built lazily on the first request and reads the "ga_send_usage" preference
 * only at that moment.
 */
package de.alretra.ratemypicture2;

import android.annotation.SuppressLint;
import android.app.Application;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.utils.Reservoir;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formUri = "http://crash.example/submit.php")
public class RmpApplication extends Application {

    private Tracker analyticsTracker;

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();
        // Forcing the class to load here ties AsyncTask's static handler to the main looper; any
        // failure is swallowed because startup does not depend on it.
        try {
            /* load AsyncTask early, on the main thread */
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }

        // init must run before getErrorReporter() is used on the next line and in the Reservoir
        // failure path below.
        ACRA.init(this);
        ACRA.getErrorReporter().setEnabled(false);
        // In dry-run mode analytics hits are built but not sent.
        GoogleAnalytics.getInstance(this).setDryRun(true);
        initImageLoader();
        try {
            // The size argument is 250 * 1000 = 250000; a failure here is handed to ACRA and
            // startup continues without rethrowing.
            Reservoir.init(this, 250 * 1000);
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
        }
        FacebookSdk.sdkInitialize(getApplicationContext());

    }

    private void initImageLoader() {
        // These options become the default for every displayImage call made without its own
        // options, such as ThemeFragment's thumbnails; RGB_565 stores 2 bytes per pixel instead of
        // the 4 of ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty_profile)
                .showImageOnFail(R.drawable.empty_profile)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .build();

        // The disk cache lives in the app's cache directory, and the weak memory cache lets the
        // garbage collector reclaim bitmaps no longer referenced.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext()).diskCache(
                new UnlimitedDiskCache(StorageUtils.getCacheDirectory(getApplicationContext())))
                .diskCacheFileCount(2000)
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);

    }

    /**
     * Synchronized so that two concurrent first calls create a single tracker; later changes to
     * the opt-out preference are applied by SettingsFragment rather than here.
     */
    public synchronized Tracker getAnalyticsTracker() {
        if (analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            boolean sendUsage = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ga_send_usage", true);

            analytics.setAppOptOut(!sendUsage);
            MyLog.d("Analytics opt out: " + !sendUsage);
            analyticsTracker = analytics.newTracker(R.xml.global_tracker);
            analyticsTracker.setAnonymizeIp(true);

        }
        return analyticsTracker;
    }

}
