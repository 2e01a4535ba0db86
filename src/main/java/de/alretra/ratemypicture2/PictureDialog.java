/*
 * Shows one picture enlarged, as a profile or chat picture depending on which intent extra carries
 * its id, and finishes at once if neither does. The shared image loader fetches it, and its
 * listener swaps the loading view for the image and stretches the window to full size. Tapping
 * either view closes the activity, and a screen view goes to analytics on open. A report button,
 * shown only for loaded profile pictures, opens a ReportManager dialog.
 */
package de.alretra.ratemypicture2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.alretra.ratemypicture2.utils.LazyImageHelper;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.utils.ReportListener;
import de.alretra.ratemypicture2.utils.ReportManager;
import de.alretra.ratemypicture2.views.TouchImageView;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;

public class PictureDialog extends Activity {
    public static final String EXTRA_PICTURE_ID = "picture_id";
    public static final String EXTRA_CHAT_PICTURE_ID = "chat_picture_id";
    private String pictureId;
    private PictureType pictureType;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.picture_dialog);

        // The profile extra wins, and the chat extra is read only when it is absent. pictureType
        // records which extra supplied the id.
        pictureId = getIntent().getStringExtra(EXTRA_PICTURE_ID);
        String imageUri;
        if (pictureId == null) {
            pictureId = getIntent().getStringExtra(EXTRA_CHAT_PICTURE_ID);
            imageUri = LazyImageHelper.getLargeChatImageUri(pictureId);
            pictureType = PictureType.CHAT;
        } else {
            imageUri = LazyImageHelper.getLargeImageUri(pictureId);
            pictureType = PictureType.PROFILE_PICTURE;
        }
        if (pictureId == null) {
            finish();
        } else {
            final View report = findViewById(R.id.picture_dialog_report);
            View.OnClickListener reportClickListener = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    reportPicture();
                }
            };
            report.setOnClickListener(reportClickListener);
            // Hidden until the image has loaded, so a picture that never appears cannot be
            // reported.
            report.setVisibility(View.GONE);

            final View loading = findViewById(R.id.picture_dialog_loading);
            TouchImageView authorImage = (TouchImageView) findViewById(R.id.picturedialog_picture);
            authorImage.setImageDrawable(null);
            imageLoader.displayImage(imageUri, authorImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The image view stays hidden while loading, leaving the loading view on
                    // screen.
                    view.setVisibility(View.GONE);
                }

                // On failure, as on cancel, nothing changes: the loading view stays up and tapping
                // it still closes the activity.
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The window grows to full size only once there is a bitmap to fill it.
                    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    loading.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                    // only profile pictures can be reported
                    if (pictureType == PictureType.PROFILE_PICTURE) {
                        report.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
            authorImage.setClickable(true);
            View.OnClickListener closeListener = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    finish();
                }
            };
            authorImage.setOnClickListener(closeListener);
            // The loading view shares the close listener, so the activity can be dismissed before
            // or without a loaded image.
            loading.setOnClickListener(closeListener);

            trackScreenName();
        }
    }

    private void trackScreenName() {
        String screenName = "Picture Dialog";
        MyLog.i("Setting screen name: " + screenName);
        Tracker tracker = getAnalyticsTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private Tracker getAnalyticsTracker() {
        RmpApplication application = (RmpApplication) getApplication();
        return application.getAnalyticsTracker();
    }

    private void reportPicture() {
        // The report's outcome is ignored here. isAttached answers false once this activity is
        // finishing.
        ReportManager reportManager = new ReportManager(pictureId, PictureDialog.this, new ReportListener() {
            @Override
            public void onWebserviceError(WebserviceListener.ErrorStatus error) {
            }

            @Override
            public void onReportSent() {
            }

            @Override
            public boolean isAttached() {
                return !PictureDialog.this.isFinishing();
            }
        });
        reportManager.showReportDialog();
    }

    public enum PictureType { PROFILE_PICTURE, CHAT }
}
