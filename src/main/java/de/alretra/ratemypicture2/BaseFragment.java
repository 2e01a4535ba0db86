/*
 * Base fragment that handles webservice errors as an ErrorStatusHandler, turning each error status
 * into a toast or a return to the login screen. Its lifecycle methods call saveData on pause and
 * restoreData on create, log any exception from them and carry on. Subclasses override those two
 * empty hooks and getTitle. On resume it asks the host MainActivity to update its title, and it
 * offers helpers for analytics screen tracking.
 */
package de.alretra.ratemypicture2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.webservice.ErrorStatusHandler;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;

public class BaseFragment extends Fragment implements ErrorStatusHandler {

    @Override
    public void onWebserviceError(WebserviceListener.ErrorStatus errorStatus) {
        // Errors that arrive after the fragment is detached are dropped, since both the toast and
        // the login need the activity.
        if (getActivity() != null) {
            if (errorStatus == WebserviceListener.ErrorStatus.CONNECTION_BLOCKED) {
                Toast.makeText(getActivity(), R.string.connection_error_blocked, Toast.LENGTH_LONG).show();
            } else if (errorStatus == WebserviceListener.ErrorStatus.LOGIN_REQUIRED) {
                // just show login again
                getMainActivity().showLogin(false);
            } else {
                Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean isAttached() {
        // Reports attachment, so the request side can tell whether this handler can still show
        // anything.
        return getActivity() != null;
    }

    /**
     * The cast fails unless the host is MainActivity, which this class's onWebserviceError and
     * onResume rely on.
     */
    protected MainActivity getMainActivity() {
        return (MainActivity) this.getActivity();
    }

    @Override
    public void onPause() {
        // Any failure in saveData is logged and swallowed so that super.onPause still runs.
        try {
            saveData();
        } catch (Exception e) {
            MyLog.w("Exception when storing data with Reservoir");
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // restoreData runs before super.onCreate, so subclasses restore their state before the
        // base Fragment creation completes.
        try {
            restoreData();
        } catch (Exception e) {
            MyLog.w("Exception when restoring data with Reservoir");
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }
    
    protected Tracker getAnalyticsTracker() {
        RmpApplication application = (RmpApplication) getActivity().getApplication();
        return application.getAnalyticsTracker();
    }

    protected void saveData() throws Exception {
    }

    protected void restoreData() throws Exception {
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().updateTitle();
    }

    protected void trackTitle() {
        // Uses the activity's current title as the screen name, so it needs the fragment attached
        // and the title already set.
        String name = getActivity().getTitle().toString();
        MyLog.i("Setting screen name: " + name);
        Tracker tracker = getAnalyticsTracker();
        // Set screen name.
        tracker.setScreenName(name);
        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    protected String getTitle(){
        return null;
    }
}
