package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

/**
 * Follows a device. DeleteFollowRequest undoes it with the same "d_id" key.
 */
public class AddFollowRequest extends SimpleStatusRequest {
    private static final String REMOTE_FILE_NAME = "add_follow.php";

    private String deviceId;

    public AddFollowRequest(Context context, StatusListener listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        addParameter("d_id", deviceId);
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
