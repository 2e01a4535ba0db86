/*
 * Deletes one chat message. send() posts the id from setMessageId as "message_id" to
 * delete_chat_message.php and returns postRequest's UUID.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

public class DeleteChatMessageRequest extends SimpleStatusRequest {
    private static final String REMOTE_FILE_NAME = "delete_chat_message.php";

    /**
     * send() reads this only when it runs, so call setMessageId before sending.
     */
    private String messageId;

    public DeleteChatMessageRequest(Context context, StatusListener listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        addParameter("message_id", messageId);
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
