/*
 * Loads the chat list by posting to load_chats.php without adding any parameters, and converts the
 * result's chat entries into Chat containers via Chat.getChatList.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Chat;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class LoadChatsRequest extends ProgressiveListWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "load_chats.php";
    private String latestMessageId;

    public LoadChatsRequest(Context context, WebserviceListener<LoadChatsRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        return postRequest(REMOTE_FILE_NAME);
    }

    /**
     * Returns the whole converted list, whereas the single-chat request picks out one entry.
     */
    public List<Chat> getResultChats() {

        return Chat.getChatList(result.getChatList());
    }
}
