/*
 * Adds a device to a chat. send() posts the values from setChatId and setDeviceId as "chat_id" and
 * "device_id" to add_chat_participant.php and returns postRequest's UUID.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

public class AddChatParticipantRequest extends SimpleStatusRequest {
    private static final String REMOTE_FILE_NAME = "add_chat_participant.php";

    /**
     * send() reads both ids only when it runs, so set them before sending.
     */
    private String chatId;
    private String deviceId;

    public AddChatParticipantRequest(Context context, StatusListener listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        addParameter("chat_id", chatId);
        addParameter("device_id", deviceId);
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
