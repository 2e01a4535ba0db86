/*
 * Shows the messages of one chat, which arrives as a serialized Chat argument, and lets the user
 * send text and images, delete messages and leave the chat. Loaded lists and the message lists
 * returned after sending both go through condenseMessages and are reversed, so the newest message
 * ends up last. That newest message is then written to shared preferences as last seen, and the
 * drawer counters are refreshed. Each load, whether it succeeds or fails, schedules the next slow
 * refresh. The last ten messages are cached in Reservoir under a key that includes the chat id,
 * and restoreData reads them back.
 */
package de.alretra.ratemypicture2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChosenImages;

import de.alretra.ratemypicture2.adapter.ChatMessagesAdapter;
import de.alretra.ratemypicture2.adapter.DynamicListAdapter;
import de.alretra.ratemypicture2.container.AbstractMessage;
import de.alretra.ratemypicture2.container.Chat;
import de.alretra.ratemypicture2.container.ChatImage;
import de.alretra.ratemypicture2.container.ChatMessage;
import de.alretra.ratemypicture2.container.ChatParticipant;
import de.alretra.ratemypicture2.container.ClientInfo;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.container.SendingMessage;
import de.alretra.ratemypicture2.utils.LatestItemTracker;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.utils.Reservoir;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.UpdateItemsListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AddChatMessageRequest;
import de.alretra.ratemypicture2.webservice.request.impl.ChangeChatParticipantStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.DeleteChatMessageRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadChatMessagesRequest;
import de.alretra.ratemypicture2.webservice.request.impl.UploadChatImageRequest;

import java.util.Collections;
import java.util.List;

/**
 * Chat message list
 */
public class ChatMessagesFragment extends AbstractMessageFragment<ChatMessage> {

    /**
     * Argument key for the Chat. The participants screen opened from the menu receives the same
     * chat under this key.
     */
    public static final String EXTRA_CHAT = "chat";

    /**
     * Prefix of the Reservoir key. The chat id is appended to it in getStateString.
     */
    private static final String STATE_CHAT_MESSAGES = "chat_messages";

    private Chat chat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A missing argument is only logged, which leaves chat null. getTitle,
        // onOptionsItemSelected and createUpdateRequest check for null, but the request builders,
        // getStateString and broadcastReceived dereference chat directly.
        chat = (Chat) getArguments().getSerializable(EXTRA_CHAT);
        if (chat == null) {
            MyLog.w("Created ChatMessageFragment, but Chat extra is null");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected DynamicListAdapter<ChatMessage> createListAdapter() {
        return new ChatMessagesAdapter(getActivity(), listItems);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.chat_messages_fragment, container, false);
        return view;
    }

    @Override
    protected void initEmptyView(TextView emptyMessage) {
        emptyMessage.setText(R.string.chat_messages_empty);
    }

    @Override
    protected void initLoadingView(TextView loadingMessage) {
        loadingMessage.setText(R.string.chat_messages_loading);
    }

    @Override
    void viewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    protected String getTitle() {
        // Uses the generic chat title until a Chat is known.
        return chat != null ? chat.getCreatedTitle() : getResources().getString(R.string.title_chat);
    }

    /**
     * For example, a chat id of "42" gives the key "chat_messages42", so every chat gets its own
     * cache entry.
     */
    private String getStateString() {
        return STATE_CHAT_MESSAGES + chat.getId();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu before inflating so this fragment's menu replaces any entries already
        // present.
        menu.clear();
        inflater.inflate(R.menu.chat_messages_menu, menu);

        ClientInfo info = getMainActivity().getClientInfo();
        // The attachment entry is removed both when no client info is available yet and when it
        // forbids images.
        if (info == null || !info.isCanSendImages()) {
            menu.removeItem(R.id.menu_attachment);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_attachment:
                // Images can only be added when the chat has more than one active participant.
                // Otherwise a toast is shown.
                if (chat != null && chat.getActiveParticipants().size() > 1) {
                    addImage();
                } else {
                    Toast.makeText(getActivity(), R.string.chat_image_no_participants, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.menu_participants: {
                Fragment participantsFragment = new EditChatFragment();
                Bundle chatArgs = new Bundle();
                chatArgs.putSerializable(EXTRA_CHAT, chat);
                participantsFragment.setArguments(chatArgs);
                getMainActivity().navigateToDetailFragment(participantsFragment);
                break;
            }
            case R.id.menu_leave:
                leaveChat();
                break;
            default:
                // Item ids not handled here go to the superclass, and its return value becomes the
                // result.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public ProgressiveListWebserviceRequest createUpdateRequest() {
        // Stays null when there is no chat or the chat has no id, so no request object is
        // returned.
        LoadChatMessagesRequest request = null;
        if (chat != null && chat.getId() != null) {
            UpdateItemsListener<LoadChatMessagesRequest, ChatMessage> listener = new UpdateItemsListener<LoadChatMessagesRequest, ChatMessage>(this) {
                @Override
                public List<ChatMessage> handleResult(LoadChatMessagesRequest request) {
                    // Reversing puts the newest message last, which is the order
                    // setLastSeenMessageFromList expects. A null result skips this step and also
                    // skips scheduling.
                    List<ChatMessage> result = request.getResultChatMessages();
                    if (result != null) {
                        // condense messages:
                        condenseMessages(result);
                        Collections.reverse(result);

                        setLastSeenMessageFromList(result);
                        scheduleSlowRefresh();
                    }

                    return result;
                }

                @Override
                public void onWebserviceError(LoadChatMessagesRequest request, ErrorStatus errorStatus, Exception e) {
                    // Schedules the next refresh on errors too, so polling continues after a
                    // failed load.
                    scheduleSlowRefresh();
                    super.onWebserviceError(request, errorStatus, e);
                }
            };

            request = new LoadChatMessagesRequest(getActivity(), listener);
            request.setChatId(chat.getId());
        }
        return request;
    }

    /**
     * An empty list leaves the stored last-seen message unchanged.
     */
    private void setLastSeenMessageFromList(List<ChatMessage> result) {
        // the last message in the list is the newest:
        if (result.size() != 0) {
            ChatMessage newestMessage = result.get(result.size() - 1);
            setLastSeenMessage(newestMessage);
        }
    }

    private void setLastSeenMessage(ChatMessage message) {
        if (getActivity() != null) {
            SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
            // Stores the message's item id and date, and also stores the same date under the
            // "di_chats" key, then updates the drawer. Nothing is stored while the fragment is
            // detached from its activity.
            LatestItemTracker.setLatestChatMessage(sharedPref, message.getItemId(), message.getDate());
            LatestItemTracker.setLatestChatMessage(sharedPref,  "di_chats", message.getDate());
            getMainActivity().updateDrawerNotifies();
        }
    }

    @Override
    protected void deleteItem(final ChatMessage item) {
        // Only messages with status OK are sent to the server for deletion. Any other status is
        // silently ignored. The toast appears whenever the success callback runs, whatever status
        // it carries.
        if (item.getStatus() == AbstractMessage.Status.OK) {
            DeleteChatMessageRequest req = new DeleteChatMessageRequest(getActivity(), new StatusListener(this) {
                @Override
                public void webserviceSuccess(SimpleStatusRequest.Status status) {
                    Toast.makeText(ChatMessagesFragment.this.getActivity(), R.string.chat_message_deleted, Toast.LENGTH_SHORT).show();
                }
            });
            req.setMessageId(item.getId());
            req.send();
        }
    }

    @Override
    protected boolean broadcastReceived(Bundle extras) {
        boolean broadcastHandled = false;
        // Reacts only to "chatref" broadcasts whose chatId matches this chat. It loads newer items
        // and reports the broadcast as handled.
        if ("chatref".equals(extras.getString("type")) && extras.getString("chatId").equals(chat.getId())) {
            MyLog.d("GDM message received, updating chat messages...");
            loadNewerItems();
            broadcastHandled = true;
        }

        return broadcastHandled;
    }

    @Override
    protected BaseWebserviceRequest createAddMessageRequest(String text, int color) {
        AddChatMessageRequest request = new AddChatMessageRequest(getActivity(), createAddChatRequestListener());
        request.setText(text);
        request.setColor(color);
        request.setChatId(chat.getId());
        // Sends the id of the newest message shown. The reply can then carry the messages newer
        // than it, which are inserted below.
        String maxId = getIdOfNewestItem();
        request.setMaxId(maxId);

        return request;
    }

    /**
     * The same listener handles both text and image sends. Result statuses are matched twice: once
     * to choose a toast and once to update the pending SendingMessage, which is found by request
     * id.
     */
    private WebserviceListener createAddChatRequestListener() {
        return new WebserviceListener<AddChatMessageRequest>() {
            @Override
            public void onWebserviceSuccess(AddChatMessageRequest request) {
                int toastText = 0;
                // For example, INPUT_QUOTA shows the limit toast. INPUT_TOO_SHORT has no case
                // here, so it falls to default: it is logged as unexpected and shows the generic
                // error toast.
                switch (request.getResultStatus()) {
                    case INPUT_QUOTA:
                        toastText = R.string.add_message_limit;
                        break;
                    case INPUT_BLOCKED:
                        toastText = R.string.add_message_badwords;
                        break;
                    case COMMENTS_DISABLED:
                        toastText = R.string.add_message_chat_blocked;
                        break;
                    case SUCCESS:
                        // nothing to do...
                        break;
                    default:
                        MyLog.w("Unexpected result status (AddChatMessageRequest): " + request.getResultStatus());
                        toastText = R.string.add_message_error;
                }

                // A value of 0 means no toast, which is the SUCCESS case.
                if (toastText > 0) {
                    Toast.makeText(ChatMessagesFragment.this.getActivity(), toastText, Toast.LENGTH_SHORT).show();
                }

                // update sending message status:
                switch (request.getResultStatus()) {
                    // Blocked or too-short input marks the pending message BLOCKED, SUCCESS
                    // removes it, and every other status marks it GENERIC_ERROR.
                    case INPUT_BLOCKED:
                    case INPUT_TOO_SHORT:
                        setSendingMessageStatus(request.getRequestId(), SendingMessage.SendingStatus.BLOCKED);
                        break;
                    case SUCCESS:
                        removeSendingMessage(request.getRequestId());
                        break;
                    default:
                        setSendingMessageStatus(request.getRequestId(), SendingMessage.SendingStatus.GENERIC_ERROR);
                }

                // These messages get the same condense, reverse and last-seen treatment as a
                // regular load before they are appended as newer items.
                List<ChatMessage> result = request.getResultChatMessages();
                // insert result since it must be newer than max id:
                if (result != null && result.size() != 0) {
                    condenseMessages(result);
                    Collections.reverse(result);
                    setLastSeenMessageFromList(result);
                    addNewerItems(result, false);
                }
            }

            @Override
            public void onWebserviceError(AddChatMessageRequest request, ErrorStatus errorStatus, Exception e) {
                // A transport failure marks the pending message NETWORK_ERROR and passes the error
                // on to the fragment's own handler.
                setSendingMessageStatus(request.getRequestId(), SendingMessage.SendingStatus.NETWORK_ERROR);
                ChatMessagesFragment.this.onWebserviceError(errorStatus);
            }
        };
    }

    @Override
    protected BaseWebserviceRequest createUploadImageRequest(ChatImage image) {
        // Uses the same listener as text messages, so replies to an upload are handled the same
        // way. The source is always set to GALLERY.
        UploadChatImageRequest request = new UploadChatImageRequest(getActivity(), createAddChatRequestListener());
        request.setPictureBase64(image.getPictureBase64());
        request.setSource(Picture.Source.GALLERY);
        request.setChatId(chat.getId());
        String maxId = getIdOfNewestItem();
        request.setMaxId(maxId);

        return request;
    }

    @Override
    protected ChatMessage createSkippedMessage() {
        return ChatMessage.createSkippedMessage();
    }

    /**
     * Chosen images are ignored apart from a warning in the log.
     */
    @Override
    public void onImagesChosen(ChosenImages images) {
        MyLog.w("onImagesChosen called - not implemented!");
    }

    /**
     * Let user leave chat (set status to left).
     */
    protected void leaveChat() {
        // Leaving sets this participant's status to LEFT. A non-success status shows a connection
        // error toast, and success navigates to the chat overview.
        ChangeChatParticipantStatusRequest req = new ChangeChatParticipantStatusRequest(getActivity(), new StatusListener(this) {
            @Override
            public void webserviceSuccess(SimpleStatusRequest.Status reqStatus) {
                if (reqStatus != SimpleStatusRequest.Status.SUCCESS) {
                    MyLog.w("Deleting chat participant failed, status: " + reqStatus);
                    Toast.makeText(getActivity(), getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                } else {
                    // go back to overview:
                    getMainActivity().navigateToMainFragment(new ChatOverviewFragment());
                }
            }
        });
        req.setChatId(chat.getId());
        req.setStatus(ChatParticipant.Status.LEFT);
        req.send();
    }

    @Override
    protected void saveData() throws Exception {
        // save only last 10 elements:
        if (listItems.size() > 0) {
            // With 25 items, subList(15, 25) keeps the last ten. With 4 items, max(0, -6) is 0, so
            // all four are kept.
            int items = listItems.size();
            List<ChatMessage> lastMessages = listItems.subList(Math.max(0, items - 10), items);
            Reservoir.put(getStateString(), lastMessages);
            MyLog.d("ChatMessages saveData: storing items " + lastMessages.size());
        } else {
            // Deletes the cache entry when the list is empty, so older messages are not restored
            // later.
            Reservoir.delete(getStateString());
            MyLog.d("ChatMessages saveData: delete");
        }
    }

    @Override
    protected void restoreData() throws Exception {
        // A null result means nothing is cached, and the current list is left as it is.
        List<ChatMessage> restoredMessages = Reservoir.getChatMessageList(getStateString());
        if (restoredMessages != null) {
            setItems(restoredMessages);
        }
    }
}
