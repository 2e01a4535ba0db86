/*
 * Sends a new username to change_username.php and reports the outcome as a
 * SimpleStatusRequest.Status.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

public class ChangeUsernameRequest extends BaseWebserviceRequest {
    private static final String REMOTE_FILE_NAME = "change_username.php";

    private String username;

    public ChangeUsernameRequest(Context context, WebserviceListener<ChangeUsernameRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        addParameter("username", username);
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Matches by name: the string form of result.getStatus() must name a
     * SimpleStatusRequest.Status constant, or valueOf throws IllegalArgumentException instead of
     * returning null.
     */
    @Override
    public SimpleStatusRequest.Status getResultStatus() {
        return SimpleStatusRequest.Status.valueOf(result.getStatus().toString());
    }
}
