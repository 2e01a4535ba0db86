/*
 * Lets the user build a new chat from a list of participants and create it on the server. onCreate
 * seeds the list with an entry for the user's own profile, and participantAdded and
 * deleteParticipant keep the next button dimmed while that entry is alone. A tap on next joins the
 * participants' device ids into one comma-separated string and sends it in an AddChatRequest. The
 * button stays disabled and the loading view shown until the reply, whose status decides between
 * opening the new chat, the chat overview, or a toast.
 */
package de.alretra.ratemypicture2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import de.alretra.ratemypicture2.container.Chat;
import de.alretra.ratemypicture2.container.ChatParticipant;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.container.Profile;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.impl.AddChatRequest;

public class AddChatFragment extends AbstractEditChatFragment {

    private View loading;
    private Button next;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // add self as participant
        Profile ownProfile = new Profile("You", Picture.Gender.UNDEFINED);
        // This entry counts toward the list size, so every check below needs more than one entry,
        // the own one plus at least one pick, before a chat can be made.
        participants.add(new ChatParticipant(ownProfile));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_chat_fragment, container, false);
        initViews(view);

        loading = view.findViewById(R.id.add_chat_loading);
        // Hidden until a request is in flight; nextStep shows it and both listener callbacks hide
        // it again.
        loading.setVisibility(View.GONE);

        next = (Button) view.findViewById(R.id.add_chat_next);
        // The button starts only dimmed, not disabled, so it still takes taps; nextStep repeats
        // the size check, so such a tap sends nothing, though the ad view is still shown.
        next.setAlpha(0.6f);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().showAdView();
                nextStep();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Focus is taken off the search field before the base class sets up the view.
        searchInput.clearFocus();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.title_add_chat);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items left by another fragment are cleared first, so only the chat overview menu shows.
        menu.clear();
        inflater.inflate(R.menu.chatoverview_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item is consumed here with no action by returning true; any other item goes
        // to the base class.
        return item.getItemId() == R.id.menu_refresh || super.onOptionsItemSelected(item);
    }

    @Override
    protected void participantAdded(ChatParticipant newParticipant) {
        // The button state is recomputed from the new size: own entry plus one pick gives size 2,
        // which enables next at full opacity.
        participants.add(newParticipant);
        participantsAdapter.notifyDataSetChanged();

        if (participants.size() > 1) {
            next.setEnabled(true);
            next.setAlpha(1);
        } else {
            next.setEnabled(false);
            next.setAlpha(0.6f);
        }
    }

    private void nextStep() {
        if (participants.size() > 1) {
            // construct device id string
            StringBuilder builder = new StringBuilder();
            // Entries with no device id are skipped, so the string holds only the ids present,
            // each followed by a comma: ids a and b give "a,b,".
            for (ChatParticipant participant : participants) {
                if(participant.getDeviceId() != null) {
                    builder.append(participant.getDeviceId());
                    builder.append(",");
                }
            }
            String deviceStr = builder.toString();

            // send add chat request
            AddChatRequest request = new AddChatRequest(getActivity(), new WebserviceListener<AddChatRequest>() {
                @Override
                public void onWebserviceSuccess(AddChatRequest request) {
                    // The reply can arrive after the fragment has left its activity; then no view,
                    // resource or navigation is touched.
                    if (isAttached()) {
                        // Re-enabled for every status, so after a quota or block message the user
                        // can try again; a status outside the three cases does only this.
                        next.setEnabled(true);
                        loading.setVisibility(View.GONE);
                        switch (request.getResultStatus()) {
                            case SUCCESS:
                                getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Social")
                                        .setAction("Chat")
                                        .setLabel("Created")
                                        .setValue(1)
                                        .build());
                                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.add_chat_success), Toast.LENGTH_SHORT).show();
                                Chat chat = request.getResultChat();

                                // Without a chat in the reply, the overview is opened instead, so
                                // a success still leaves this screen.
                                if (chat != null) {
                                    Fragment messageFragment = new ChatMessagesFragment();
                                    Bundle arguments = new Bundle();
                                    arguments.putSerializable(ChatMessagesFragment.EXTRA_CHAT, chat);
                                    messageFragment.setArguments(arguments);
                                    getMainActivity().navigateToMainFragment(messageFragment);
                                } else {
                                    // navigate to main overview fragment
                                    getMainActivity().navigateToMainFragment(new ChatOverviewFragment());
                                }
                                break;
                            case INPUT_QUOTA:
                                getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Social")
                                        .setAction("Chat")
                                        .setLabel("Too Many Chats")
                                        .setValue(1)
                                        .build());
                                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.add_chat_too_many), Toast.LENGTH_LONG).show();
                                break;
                            case DEVICE_BLOCKED:
                                getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Social")
                                        .setAction("Chat")
                                        .setLabel("Blocked")
                                        .setValue(1)
                                        .build());
                                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.add_chat_blocked), Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                }

                @Override
                public void onWebserviceError(AddChatRequest request, WebserviceListener.ErrorStatus errorStatus, Exception e) {
                    if (isAttached()) {
                        next.setEnabled(true);
                        loading.setVisibility(View.GONE);
                        // Showing the error is left to the fragment's own onWebserviceError, which
                        // gets only the status.
                        AddChatFragment.this.onWebserviceError(errorStatus);
                    }
                }
            });
            request.setParticipants(deviceStr);
            request.send();
            // Until the reply, a second tap sends no second request.
            next.setEnabled(false);
            loading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void deleteParticipant(ChatParticipant participant) {
        // By identity: the participants picked from profiles all share one id, so remove(Object)
        // would take the first of them, the own entry.
        for (int i = participants.size() - 1; i >= 0; i--) {
            if (participants.get(i) == participant) {
                participants.remove(i);
            }
        }
        participantsAdapter.notifyDataSetChanged();
        // As in participantAdded: only the own entry left means no chat can be created.
        if (participants.size() <= 1) {
            next.setEnabled(false);
            next.setAlpha(0.6f);
        }
    }
}
