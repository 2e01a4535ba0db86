/*
 * Loads the messages of one chat. setChatId stores the id, send adds it as the chat_id parameter
 * and posts to load_chat_messages.php, and getResultChatMessages maps the result's message list to
 * ChatMessage containers. Call setChatId before send, because the id is read only at send time.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.ChatMessage;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class LoadChatMessagesRequest extends ProgressiveListWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "load_chat_messages.php";
    private String chatId;


    public LoadChatMessagesRequest(Context context, WebserviceListener<LoadChatMessagesRequest> listener) {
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

    public List<ChatMessage> getResultChatMessages() {

        return ChatMessage.getChatMessageList(this.result.getChatMessageList());
    }
}
