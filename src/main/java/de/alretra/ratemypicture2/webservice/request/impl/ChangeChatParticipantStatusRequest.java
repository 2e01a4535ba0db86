/*
 * Changes a participant's status in a chat by posting chat_id, status and an optional device_id to
 * change_chat_participant_status.php. send() returns postRequest's UUID.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.ChatParticipant;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

public class ChangeChatParticipantStatusRequest extends SimpleStatusRequest {
    private static final String REMOTE_FILE_NAME = "change_chat_participant_status.php";

    private String deviceId;
    private String chatId;
    private ChatParticipant.Status status;

    public ChangeChatParticipantStatusRequest(Context context, StatusListener listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        addParameter("chat_id", chatId);
        // setStatus must be called first, since toString() on a null status throws
        // NullPointerException. The posted value is whatever the Status constant's toString()
        // returns.
        addParameter("status", status.toString());
        // device_id is posted only when set, so leaving it null sends no device_id key at all.
        if (deviceId != null)
            addParameter("device_id", deviceId);
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setStatus(ChatParticipant.Status status) {
        this.status = status;
    }
}
