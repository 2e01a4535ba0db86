/*
 * Shows the preference screen from R.xml.settings, routes taps on some entries to other screens,
 * and pushes three synced settings to the server when they change. The fragment listens to the
 * default shared preferences from onViewCreated until onDestroy. Every change refreshes the two
 * gender summaries, and a change to a synced key sends a ChangeSettingsRequest carrying all three
 * current values. On success those values become the synced snapshot; on error the snapshot is
 * written back with sending suppressed, and a toast is shown. The analytics opt-out preference is
 * applied locally the moment it changes.
 */
package de.alretra.ratemypicture2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.google.android.gms.analytics.GoogleAnalytics;

import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.impl.ChangeSettingsRequest;

import java.util.Arrays;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * While false, changes to the synced keys are not sent to the server. The error handler clears
     * it while it rolls the values back, so the rollback is not sent again.
     */
    private boolean sendSettingChanges = true;

    /** The synced values as the server last accepted them, or as the screen opened; an error rolls back to them. */
    private boolean syncedAnonymousRatings, syncedMyPicsCommentsNotification;
    private String syncedGenderLimitation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).updateTitle();
    }

    protected String getTitle() {
        return getString(R.string.title_settings);
    }

    /**
     * Entries are matched by their displayed title against localized strings, so changing one of
     * these string resources changes which entry is routed. A handled entry returns true even when
     * the fragment is detached and nothing is opened; anything unmatched falls through to the
     * superclass.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean ret = false;
        if (preference.getTitle().equals(getResources().getString(R.string.pref_delete_account))) {
            ret = true;
            if (!isAdded()) {
                return ret;
            }
            Fragment f = new DeleteAccountFragment();
            ((MainActivity) getActivity()).navigateToDetailFragment(f);
        } else if (preference.getTitle().equals(getResources().getString(R.string.pref_switch_account))) {
            ret = true;
            if (!isAdded()) {
                return ret;
            }
            // This wipes every default preference, including the synced keys and the analytics
            // choice; commit() writes synchronously, so the store is empty before the login screen
            // opens.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The registered listener may receive this clear() with a null key, which
            // onSharedPreferenceChanged ignores apart from refreshing summaries.
            settings.edit().clear().commit();
            ((MainActivity) getActivity()).showLogin(false);
        }
        else if (preference.getTitle().equals(getResources().getString(R.string.title_blocked_users))) {
            ret = true;
            if (!isAdded()) {
                return ret;
            }
            Fragment f = new BlockedUsersFragment();
            ((MainActivity) getActivity()).navigateToMainFragment(f);
        }
        else if (preference.getTitle().equals(getResources().getString(R.string.title_edit_profile))) {
            ret = true;
            if (!isAdded()) {
                return ret;
            }
            Fragment f = new EditProfileFragment();
            ((MainActivity) getActivity()).navigateToMainFragment(f);
        }
        if (!ret) {
            ret = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return ret;
    }

    /**
     * The listener is registered and the rollback snapshot taken here; the defaults match those in
     * updateSettings, so an unset key reads the same in both places.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        syncedAnonymousRatings = prefs.getBoolean("prefs_anonymous_ratings", true);
        syncedMyPicsCommentsNotification = prefs.getBoolean("prefs_notify_mypicscomment", true);
        syncedGenderLimitation = prefs.getString("prefs_gender_limitation", "BOTH");

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added before this fragment, leaving only the empty menu.
        menu.clear();
        inflater.inflate(R.menu.empty_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onViewCreated.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Summaries are refreshed before the key check, so even a null-key notification updates
        // them.
        updateSummaries();
        // clear() may report a null key (Android 11 and later)
        if (key == null) return;
        // Changing any one of the three keys sends all three values together.
        if (key.equals("prefs_gender_limitation") || key.equals("prefs_anonymous_ratings") || key.equals("prefs_notify_mypicscomment")) {
            // This is false only while the error handler below is writing the rollback.
            if (sendSettingChanges) {
                updateSettings(sharedPreferences);
            }
        } else if (key.equals("ga_send_usage")) {
            // The default of true matches the one RmpApplication uses when it builds the tracker.
            boolean sendUsage = sharedPreferences.getBoolean("ga_send_usage", true);
            GoogleAnalytics.getInstance(getActivity().getApplicationContext()).setAppOptOut(!sendUsage);
            MyLog.d("Analytics opt out: " + !sendUsage);
        }
    }

    /**
     * The values are read once into finals so the callbacks know exactly what was sent. For
     * example, turning anonymous ratings from true to false sends false; on success the snapshot
     * becomes false, and on error the preference is written back to true.
     */
    private void updateSettings(final SharedPreferences sharedPreferences) {
        final boolean anonymousRatings = sharedPreferences.getBoolean("prefs_anonymous_ratings", true);
        final boolean myPicsCommentsNotification = sharedPreferences.getBoolean("prefs_notify_mypicscomment", true);
        final String genderLimitation = sharedPreferences.getString("prefs_gender_limitation", "BOTH");
        ChangeSettingsRequest req = new ChangeSettingsRequest(getActivity(), new WebserviceListener<ChangeSettingsRequest>() {
            @Override
            public void onWebserviceSuccess(ChangeSettingsRequest request) {
                syncedAnonymousRatings = anonymousRatings;
                syncedMyPicsCommentsNotification = myPicsCommentsNotification;
                syncedGenderLimitation = genderLimitation;
            }

            @Override
            public void onWebserviceError(ChangeSettingsRequest request, WebserviceListener.ErrorStatus returnStatus, Exception error) {
                // The rollback restores the values the server last accepted.
                sendSettingChanges = false;
                // Each commit notifies the listener for its key if the value actually changed, so
                // the flag must stay false until all three writes are done, or the rollback would
                // be sent back to the server.
                sharedPreferences.edit().putBoolean("prefs_anonymous_ratings", syncedAnonymousRatings).commit();
                sharedPreferences.edit().putBoolean("prefs_notify_mypicscomment", syncedMyPicsCommentsNotification).commit();
                sharedPreferences.edit().putString("prefs_gender_limitation", syncedGenderLimitation).commit();
                sendSettingChanges = true;
                // The response can arrive after the fragment has left its activity; the rollback
                // still happens, and only the toast is skipped.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.settings_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        req.setAnonymousRatings(anonymousRatings);
        req.setMyPicsCommentsNotification(myPicsCommentsNotification);
        req.setGenderLimitation(genderLimitation);
        req.send();

    }

    /**
     * Runs once after the preferences load and again on every change, so both gender entries
     * always show the display name of their stored value.
     */
    private void updateSummaries() {
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();

        Preference gender = findPreference("prefs_gender_new");
        String value = sharedPreferences.getString("prefs_gender_new", "BOTH");
        gender.setSummary(getGenderDisplayName(value));

        gender = findPreference("prefs_gender_limitation");
        value = sharedPreferences.getString("prefs_gender_limitation", "BOTH");
        gender.setSummary(getGenderDisplayName(value));

    }

    /**
     * The two arrays are read as parallel lists. A value at index 2 in pref_gender_values shows
     * the entry at index 2 in pref_gender_entries, and a value not found yields an empty summary.
     */
    private String getGenderDisplayName(String value) {
        MyLog.d("Value = " + value);
        String[] values = getResources().getStringArray(R.array.pref_gender_values);
        String[] displays = getResources().getStringArray(R.array.pref_gender_entries);
        int idx = Arrays.asList(values).indexOf(value);
        String ret = "";
        if (idx >= 0) {
            ret = displays[idx];
        }
        return ret;
    }

    /**
     * Overridden so the summaries are filled as soon as onCreate loads the preferences, before any
     * change listener is registered.
     */
    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        super.addPreferencesFromResource(preferencesResId);
        updateSummaries();
    }
}
