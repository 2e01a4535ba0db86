/*
 * Lists the user's chats from the webservice, with endless scrolling and a rules panel shown until
 * it is dismissed. Tapping a chat opens its messages, and the menu leads to chat creation. The
 * list reloads on resume, from the refresh menu entry, from a five-minute timer active between
 * onStart and onStop, and from "chatref" push broadcasts received while the fragment is resumed.
 * After each load, the last message of the first (newest) chat is stored as last seen in shared
 * preferences so the drawer counters can update. The whole list is cached in Reservoir, and
 * deleting a chat sets the user's participant status to LEFT.
 */
package de.alretra.ratemypicture2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.alretra.ratemypicture2.adapter.ChatAdapter;
import de.alretra.ratemypicture2.adapter.DynamicListAdapter;
import de.alretra.ratemypicture2.container.Chat;
import de.alretra.ratemypicture2.container.ChatMessage;
import de.alretra.ratemypicture2.container.ChatParticipant;
import de.alretra.ratemypicture2.gcm.BaseBroadcastReceiver;
import de.alretra.ratemypicture2.utils.LatestItemTracker;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.utils.Reservoir;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.UpdateItemsListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.ChangeChatParticipantStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadChatsRequest;

import java.util.List;

/**
 * Overview over all chats
 */
public class ChatOverviewFragment extends DynamicUpdateDeleteListFragment<Chat> {
    /**
     * Request code of the username dialog, checked in onActivityResult.
     */
    public static final int REQUEST_SET_USERNAME = 1;
    /**
     * Reservoir key for the cached chat list. It has no per-user or per-chat part.
     */
    private static final String STATE_CHATS = "state_chats";

    /**
     * Created in onCreate, registered with the application context in onResume and unregistered in
     * onPause.
     */
    private BaseBroadcastReceiver broadcastReceiver;

    // for refresh every 5 minutes:
    /**
     * Handler for slow refresh schedule.
     */
    private final Handler refreshHandler = new Handler();
    /**
     * The pending refresh task, or null when none is scheduled. It is kept so stopRefreshSchedule
     * can remove exactly this callback.
     */
    private Runnable refreshRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastReceiver = new MessageBroadcastReceiver();
    }

    @Override
    protected DynamicListAdapter<Chat> createListAdapter() {
        return new ChatAdapter(getActivity(), listItems);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.chat_overview_fragment, container, false);
        final View rulesPage = view.findViewById(R.id.comments_rules_page);
        // Once the close button has stored this flag, the rules panel stays hidden. Until then,
        // the rules are rendered from HTML and their links are made clickable.
        boolean chatRulesSeen = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("chat_beta_rules_seen", false);
        if (chatRulesSeen) {
            rulesPage.setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.comments_rules_text)).setText(Html.fromHtml(getResources().getString(R.string.chat_rules_text)));
            ((TextView) view.findViewById(R.id.comments_rules_text)).setMovementMethod(LinkMovementMethod.getInstance());
            ((Button) view.findViewById(R.id.comments_rules_close)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rulesPage.setVisibility(View.GONE);
                    SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("chat_beta_rules_seen", true);
                    // commit writes the flag synchronously before the click handler returns.
                    editor.commit();
                }
            });
        }
        return view;
    }

    @Override
    protected void initEmptyView(TextView emptyMessage) {
        emptyMessage.setText(R.string.chats_empty);
    }

    @Override
    protected void initLoadingView(TextView loadingMessage) {
        loadingMessage.setText(R.string.chats_loading);
    }

    @Override
    void viewCreated(View view, Bundle savedInstanceState) {
        addEndlessScrollListener();
        // show message overview when item is clicked:
        getList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside listItems are ignored. Invited chats are not opened either, so
                // only chats with another participant status are navigated into.
                if (position >= 0 && position < listItems.size()) {
                    Chat selectedItem = listItems.get(position);
                    if (selectedItem != null && selectedItem.getParticipantStatus() != ChatParticipant.Status.INVITED && getActivity() != null) {
                        // Marks the chat's last message as seen, then redraws the list on the UI
                        // thread so the row reflects it.
                        setLastSeenMessage(selectedItem.getLastMessage());
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // refresh list:
                                getListAdapter().notifyDataSetChanged();
                            }
                        });

                        // The selected Chat is handed to the messages screen under
                        // ChatMessagesFragment.EXTRA_CHAT.
                        Fragment messagesFragment = new ChatMessagesFragment();
                        Bundle argsForNewFragment = new Bundle();
                        argsForNewFragment.putSerializable(ChatMessagesFragment.EXTRA_CHAT, selectedItem);
                        messagesFragment.setArguments(argsForNewFragment);
                        ((MainActivity) getActivity()).navigateToDetailFragment(messagesFragment);
                    }
                }
            }
        });
    }

    @Override
    protected String getTitle() {
        return getString(R.string.title_chats);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.chatoverview_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        if (item.getItemId() == R.id.menu_refresh) {
            updateAllItems();
        } else if (item.getItemId() == R.id.menu_chat_add && getActivity() != null) {
            // Without a username, the dialog opens first, and its result comes back to
            // onActivityResult with REQUEST_SET_USERNAME.
            if (!getMainActivity().hasUsername()) {
                showUsernameDialog();
            } else {
                getMainActivity().navigateToDetailFragment(new AddChatFragment());
            }
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    public void showUsernameDialog() {
        EditProfileFragment newFragment = EditProfileFragment.newInstance();
        newFragment.setTargetFragment(this, REQUEST_SET_USERNAME);
        newFragment.show(getFragmentManager(), "usernamedialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For this request code, navigation to AddChatFragment happens whatever resultCode is,
        // unless the fragment is detached.
        if (requestCode == REQUEST_SET_USERNAME) {
            if (getActivity() == null) {
                return;
            }

            getMainActivity().navigateToDetailFragment(new AddChatFragment());
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public ProgressiveListWebserviceRequest createUpdateRequest() {
        UpdateItemsListener<LoadChatsRequest, Chat> listener = new UpdateItemsListener<LoadChatsRequest, Chat>(this) {
            @Override
            public List<Chat> handleResult(LoadChatsRequest request) {
                List<Chat> result = request.getResultChats();
                // The first chat in the result is treated as the newest when updating the
                // last-seen message.
                setLastSeenMessageFromList(result);

                MyLog.d("updateRequest: " + result.size() + " new chats");
                return result;
            }
        };
        LoadChatsRequest request = new LoadChatsRequest(getActivity(), listener);
        return request;
    }

    /**
     * Set the last seen message and update drawer counter.
     *
     * @param result current list of chats
     */
    private void setLastSeenMessageFromList(List<Chat> result) {
        if (result.size() != 0) {
            // first chat is newest:
            Chat chat = result.get(0);
            setLastSeenMessage(chat.getLastMessage());
        }
    }

    private void setLastSeenMessage(ChatMessage message) {
        // A chat may have no last message, in which case nothing is stored.
        if (getActivity() != null && message != null) {
            SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
            LatestItemTracker.setLatestChatMessage(sharedPref, message.getItemId(), message.getDate());
            LatestItemTracker.setLatestChatMessage(sharedPref,  "di_chats", message.getDate());
            getMainActivity().updateDrawerNotifies();
        }
    }

    @Override
    public void onStart() {
        // Starts the five-minute timer when the fragment becomes visible. onStop cancels it.
        scheduleSlowRefresh();
        super.onStart();
    }

    @Override
    public void onStop() {
        stopRefreshSchedule();
        super.onStop();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so the receiver is active only while the
        // fragment is resumed.
        getActivity().getApplicationContext().unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Listens for the push RECEIVE action with priority 10. Because the receiver calls
        // abortBroadcast, handled chat pushes do not reach lower-priority receivers of the ordered
        // broadcast.
        IntentFilter intentFilter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
        intentFilter.setPriority(10);
        getActivity().getApplicationContext().registerReceiver(broadcastReceiver, intentFilter);

        // Skips the redraw and reload while a load is already running.
        if (!isLoading()) {
            // update ui with current values:
            getListAdapter().notifyDataSetChanged();
            updateAllItems();
        }

        super.onResume();
    }

    /**
     * Set up next slow refresh. important: call this in UI thread.
     */
    protected void scheduleSlowRefresh() {
        if (isAttached()) {
            // 300000 ms is 5 minutes. Nothing is scheduled while the fragment is not attached.
            scheduleRefresh(300000);
        }
    }

    /**
     * Schedule update. important: call this in UI thread.
     *
     * @param timeInMs time
     */
    private void scheduleRefresh(int timeInMs) {
        // Cancels any pending task first, so at most one refresh is queued. The posted runnable
        // fires once and calls updateAllItems.
        stopRefreshSchedule();
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                MyLog.d("Scheduled message refresh");
                updateAllItems();
            }
        };
        refreshHandler.postDelayed(refreshRunnable, timeInMs);
    }

    /**
     * Remove scheduled update.
     */
    private void stopRefreshSchedule() {
        if (refreshRunnable != null) {
            refreshHandler.removeCallbacks(this.refreshRunnable);
            refreshRunnable = null;
        }
    }

    /**
     * Save currently cached chats.
     */
    @Override
    protected void saveData() throws Exception {
        // Stores the full list, unlike the chat messages screen, which keeps only ten items.
        Reservoir.put(STATE_CHATS, listItems);
    }

    /**
     * Restore a cached chat list if there is any.
     */
    @Override
    protected void restoreData() throws Exception {
        List<Chat> cachedChats = Reservoir.getChatList(STATE_CHATS);
        if (cachedChats != null) {
            setItems(cachedChats);
        }
    }

    @Override
    protected void deleteItem(final Chat item) {
        // Deleting a chat only sends the LEFT status. A non-success status just shows a toast, and
        // success does nothing further in this callback.
        ChangeChatParticipantStatusRequest req = new ChangeChatParticipantStatusRequest(getActivity(), new StatusListener(this) {
            @Override
            public void webserviceSuccess(SimpleStatusRequest.Status reqStatus) {
                if (reqStatus != SimpleStatusRequest.Status.SUCCESS) {
                    MyLog.w("Deleting chat participant failed, status: " + reqStatus);
                    Toast.makeText(getActivity(), getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
        req.setChatId(item.getId());
        req.setStatus(ChatParticipant.Status.LEFT);
        req.send();
    }

    private class MessageBroadcastReceiver extends BaseBroadcastReceiver {
        @Override
        protected void onMessage(Context context, Bundle extras) {
            MyLog.d("Message broadcast received");
            // Ignores broadcasts while detached, without extras, or of a type other than
            // "chatref". Handled ones reload the list and stop further delivery.
            if (getActivity() != null && extras != null && "chatref".equals(extras.getString("type"))) {
                MyLog.d("GDM message received, updating chat overview...");
                updateAllItems();
                abortBroadcast();
            }
        }

        @Override
        protected void onDeleted() {
            // currently not needed
        }

        @Override
        protected void onError() {
            // currently not needed
        }
    }
}
