/*
 * Shows a dialog that asks the user to rate the app, using a ViewFlipper that holds a star-rating
 * page, a feedback page and a Play Store page. onCreateView finds the views and wires the
 * listeners, and onViewCreated then sets the title and returns the flipper to the rating page.
 * Each star change picks a page by a threshold, sends an analytics event and posts the rating to
 * the webservice. The close, decline, Play Store and feedback actions end in closeForever, which
 * stores a done flag in the default shared preferences and dismisses the dialog.
 */
package de.alretra.ratemypicture2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.webservice.ErrorStatusHandler;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddAppRatingRequest;

public class AppRatingDialog extends DialogFragment {

    private RatingBar rating;
    private TextView googlePlay;
    private TextView feedback;
    private TextView close;
    private TextView noThanks;
    private ViewFlipper viewFlipper;
    /**
     * Child positions inside viewFlipper, looked up by view id in onCreateView, so the order of
     * pages in the layout can change without code changes.
     */
    private int pageRating;
    private int pageFeedback;
    private int pageGooglePlay;
    /**
     * Preference key set to true once the user leaves the dialog through any of its actions.
     */
    public static final String PREFS_APP_RATING_DONE = "app_rating_done";
    public static final String PREFS_OVERALL_RATING_COUNT = "overall_rating_count";
    /**
     * Ratings of this value or lower count as bad: 3.0 or 3.5 stars go to the feedback page, and
     * 4.0 or more go to the Play Store page.
     */
    private static final int RATING_BAD = 3;

    static AppRatingDialog newInstance() {
        return new AppRatingDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the dialog takes part in the host's options menu.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_rating_dialog, container, false);
        rating = (RatingBar) view.findViewById(R.id.app_rating_rating);
        googlePlay = (TextView) view.findViewById(R.id.app_rating_google_play);
        feedback = (TextView) view.findViewById(R.id.app_rating_feedback);
        close = (TextView) view.findViewById(R.id.app_rating_close);
        noThanks = (TextView) view.findViewById(R.id.app_rating_thanks);
        viewFlipper = (ViewFlipper) view.findViewById(R.id.app_rating_view_flipper);

        pageRating = viewFlipper.indexOfChild(view.findViewById(R.id.app_rating_page_rating));
        pageFeedback = viewFlipper.indexOfChild(view.findViewById(R.id.app_rating_page_feedback));
        pageGooglePlay = viewFlipper.indexOfChild(view.findViewById(R.id.app_rating_page_google_play));

        // Only the close link shows at first; after a rating, noThanks replaces it (see the rating
        // listener).
        noThanks.setVisibility(View.GONE);

        // OR-ing in the underline flag keeps any paint flags already set on the text.
        googlePlay.setPaintFlags(googlePlay.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        feedback.setPaintFlags(feedback.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The threshold is RATING_BAD + 1, so a rating of 4.0 passes and 3.5 does not.
                if (rating >= RATING_BAD + 1) {
                    viewFlipper.setDisplayedChild(pageGooglePlay);
                    getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("App")
                            .setAction("App Rating")
                            .setLabel("Rated Good")
                            .setValue(1)
                            .build());
                } else {
                    viewFlipper.setDisplayedChild(pageFeedback);
                    getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("App")
                            .setAction("App Rating")
                            .setLabel("Rated Bad")
                            .setValue(1)
                            .build());
                }

                // The listener ignores fromUser, so every rating change swaps the buttons and
                // sends another request to the webservice.
                close.setVisibility(View.GONE);
                noThanks.setVisibility(View.VISIBLE);
                submitRating(rating);
            }
        });
        // Shared by both close and noThanks, so declining before or after rating is recorded as
        // the same event.
        OnClickListener closeListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("App")
                        .setAction("App Rating")
                        .setLabel("Close / Decline")
                        .setValue(1)
                        .build());
                closeForever();
            }
        };
        googlePlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("App")
                        .setAction("App Rating")
                        .setLabel("View Play Store")
                        .setValue(1)
                        .build());
                // Tries the Play Store app's market URI first, and falls back to the web page when
                // no installed activity can handle it.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.alretra.ratemypicture2")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.alretra.ratemypicture2")));
                }
                closeForever();
            }
        });
        feedback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("App")
                        .setAction("App Rating")
                        .setLabel("Give Feedback")
                        .setValue(1)
                        .build());
                // The cast needs the host to be MainActivity; when the fragment is detached,
                // nothing opens and the dialog stays.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showFeedbackFragment();
                    closeForever();
                }
            }
        });
        close.setOnClickListener(closeListener);
        noThanks.setOnClickListener(closeListener);
        return view;
    }

    /**
     * Does nothing when detached. commit writes the flag synchronously before dismiss, so it is
     * already stored when the dialog goes away.
     */
    private void closeForever() {
        if (getActivity() != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(PREFS_APP_RATING_DONE, true);
            // Commit changes
            editor.commit();
            dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView has filled viewFlipper and the page indices, which the reset
        // below relies on.
        if (getActivity() != null) {
            getDialog().setTitle(getResources().getString(R.string.app_rating_title));

            // reset
            viewFlipper.setDisplayedChild(pageRating);
            trackScreenName();
            super.onViewCreated(view, savedInstanceState);
        }
    }

    private void trackScreenName() {
        String name = "App Rating";
        MyLog.i("Setting screen name: " + name);
        Tracker tracker = getAnalyticsTracker();
        tracker.setScreenName(name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Needs the fragment attached to an activity whose application is RmpApplication.
     */
    private Tracker getAnalyticsTracker() {
        RmpApplication application = (RmpApplication) getActivity().getApplication();
        return application.getAnalyticsTracker();
    }

    /**
     * Both callbacks are empty, so the user sees neither success nor failure; isAttached returns
     * false whether or not the fragment is attached.
     */
    private void submitRating(float rating) {
        ErrorStatusHandler errorStatusHandler = new ErrorStatusHandler() {

            @Override
            public void onWebserviceError(WebserviceListener.ErrorStatus errorStatus) {
                // no message on errors
            }

            @Override
            public boolean isAttached() {
                return false;
            }
        };
        AddAppRatingRequest request = new AddAppRatingRequest(getActivity(), new StatusListener(errorStatusHandler) {

            @Override
            public void webserviceSuccess(SimpleStatusRequest.Status status) {
                // no message on success
            }
        });
        // Rounds to the nearest whole star, so 3.5 is sent as 4 even though the feedback page was
        // shown.
        request.setRating(Math.round(rating));
        request.send();
    }
}
