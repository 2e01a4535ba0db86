/*
 * Blocks a device by posting the id from setDeviceId as "d_id" to add_block.php. send() returns
 * postRequest's UUID.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

public class AddBlockRequest extends SimpleStatusRequest {
    private static final String REMOTE_FILE_NAME = "add_block.php";

    /**
     * send() reads this only when it runs, so set it before sending; a later change affects only
     * the next send.
     */
    private String deviceId;

    public AddBlockRequest(Context context, StatusListener listener) {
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
