/*
 * Fetches a single chat by id. send posts the stored chat id as chat_id to load_chats.php, and
 * getResultChat reduces the returned chat list to its first entry.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Chat;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class LoadChatRequest extends ProgressiveListWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "load_chats.php";
    private String chatId;

    public LoadChatRequest(Context context, WebserviceListener<LoadChatRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        addParameter("chat_id", this.chatId);

        return postRequest(REMOTE_FILE_NAME);
    }

    public void setChatId(String chatId) {

        this.chatId = chatId;
    }

    /**
     * Returns null when the converted list is null or empty, and otherwise the first element, so a
     * reply holding three chats yields only the first one.
     */
    public Chat getResultChat() {

        List<Chat> chats = Chat.getChatList(result.getChatList());
        if (chats == null || chats.size() == 0)
            return null;
        return chats.get(0);
    }
}
