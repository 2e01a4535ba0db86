/*
 * Deletes the user's account. The delete button is enabled only while the agree checkbox is
 * checked, and pressing it sends a DeleteAccountRequest with the typed reason and whether comments
 * should be deleted too. On success it sends an analytics event and clears the default shared
 * preferences. If the fragment is still attached, it schedules MainActivity to start about 100 ms
 * later through AlarmManager and finishes the current activity. On error the button is enabled
 * again.
 */
package de.alretra.ratemypicture2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.DeleteAccountRequest;

public class DeleteAccountFragment extends BaseFragment {
    /**
     * Kept so that enableButton can toggle it from the checkbox listener and the request
     * callbacks; it is null before onCreateView, which enableButton checks.
     */
    private Button deleteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The options menu is requested before super.onCreate runs.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.delete_account_fragment, container, false);
        ((TextView) view.findViewById(R.id.delete_account_info)).setText(Html.fromHtml(getResources().getString(R.string.delete_account_info)));

        deleteButton = (Button) view.findViewById(R.id.delete_account_button);

        final EditText reason = (EditText) view.findViewById(R.id.delete_account_reason);
        final CheckBox agree = (CheckBox) view.findViewById(R.id.delete_account_agree);
        agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enableButton(isChecked);
            }
        });
        final CheckBox withComments = (CheckBox) view.findViewById(R.id.delete_account_comments);


        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAccount(reason.getText().toString(), withComments.isChecked());
                // Disabling the checkbox after a press stops the user from re-enabling the button
                // while the request runs. On error only the button is re-enabled, and the checkbox
                // stays disabled.
                agree.setEnabled(false);
            }
        });

        return view;
    }

    private void enableButton(boolean enable) {
        if (deleteButton != null) deleteButton.setEnabled(enable);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.pref_delete_account);
    }

    private void deleteAccount(String reason, boolean withComments) {
        DeleteAccountRequest request = new DeleteAccountRequest(getActivity(), new StatusListener(this){

            @Override
            public void webserviceSuccess(SimpleStatusRequest.Status requestStatus) {
                getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Account")
                                .setAction("Login")
                                .setLabel("Deleted")
                                .setValue(1)
                                .build());
                Toast.makeText(getActivity(), R.string.delete_account_success, Toast.LENGTH_LONG).show();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // All default preferences are removed synchronously before the restart is
                // scheduled.
                settings.edit().clear().commit();

                if (isAttached()) {
                    Intent mStartActivity = new Intent(getActivity(), MainActivity.class);
                    // A fixed request code combined with FLAG_CANCEL_CURRENT replaces any earlier
                    // pending intent that uses the same code.
                    int mPendingIntentId = 123456;
                    PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), mPendingIntentId, mStartActivity,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                    // The RTC alarm fires 100 ms from now without waking the device and starts
                    // MainActivity after this activity has finished.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                    getActivity().finish();
                }
            }

            @Override
            public void onWebserviceError(SimpleStatusRequest request, WebserviceListener.ErrorStatus errorStatus, Exception e) {
                enableButton(true);
                super.onWebserviceError(request, errorStatus, e);
            }
        } );
        request.setReason(reason);
        request.setWithComments(withComments);
        request.send();

        // The button is disabled as soon as the request is sent and is re-enabled only by the
        // error callback.
        enableButton(false);
    }
}
