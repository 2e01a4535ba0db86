/*
 * Creates a chat through add_chat.php, optionally with a participants string, and returns the
 * first chat found in the response.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Chat;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.List;
import java.util.UUID;

public class AddChatRequest extends SimpleStatusRequest {
    private static final String REMOTE_FILE_NAME = "add_chat.php";

    private String participants;

    public AddChatRequest(Context context, WebserviceListener listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        // The key is added only when participants was set, so a request without participants
        // carries no such parameter at all.
        if (participants != null)
            addParameter("participants", participants);
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

    public Chat getResultChat() {
        List<Chat> chats = Chat.getChatList(result.getChatList());
        // Yields null when the converted list is null or empty. With several chats only the one at
        // index 0 is returned.
        return chats == null || chats.size() == 0 ? null : chats.get(0);
    }
}
