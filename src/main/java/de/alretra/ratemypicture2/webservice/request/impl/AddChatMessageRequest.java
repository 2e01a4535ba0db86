/*
 * Posts a chat message to add_chat_message.php with chat_id, text, max_id and color, then exposes
 * the messages carried in the response. Setters fill the fields, and send() copies them into
 * parameters at call time. getResultChatMessages turns the response's message list into
 * ChatMessage objects through ChatMessage.getChatMessageList.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.ChatMessage;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class AddChatMessageRequest extends BaseWebserviceRequest {
    private static final String REMOTE_FILE_NAME = "add_chat_message.php";

    /**
     * The fields are protected, so subclasses and classes in this package can set them without the
     * setters.
     */
    protected String chatId;
    protected String text;
    /**
     * Posted as an int and left at 0 unless setColor is called.
     */
    protected int color;
    protected String maxId;

    public AddChatMessageRequest(final Context context, final WebserviceListener listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        addParameter("chat_id", chatId);
        addParameter("text", text);
        addParameter("max_id", maxId);
        addParameter("color", color);
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setMaxId(String maxId) {
        this.maxId = maxId;
    }

    /**
     * Reads the inherited result field, which nothing in this class assigns, so the list reflects
     * a response only after the base class has stored one.
     */
    public List<ChatMessage> getResultChatMessages() {
        return ChatMessage.getChatMessageList(result.getChatMessageList());
    }
}
