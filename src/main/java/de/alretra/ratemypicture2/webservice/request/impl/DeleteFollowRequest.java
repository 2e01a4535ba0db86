/*
 * Posts the device id from setDeviceId as "d_id" to delete_follow.php and returns postRequest's
 * UUID.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

public class DeleteFollowRequest extends SimpleStatusRequest {
    private static final String REMOTE_FILE_NAME = "delete_follow.php";

    /**
     * send() reads this only when it runs, so a change after sending affects only a later send.
     */
    private String deviceId;

    public DeleteFollowRequest(Context context, StatusListener listener) {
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
