/*
 * Logs in by posting a display name and a token to gitkit_login.php. Afterwards the reply yields a
 * status, mapped by name onto SimpleStatusRequest.Status, and an account token.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

public class GitkitLoginRequest extends BaseWebserviceRequest {
    private static final String REMOTE_FILE_NAME = "gitkit_login.php";

    private String displayName;
    /**
     * Posted as "token". This is separate from the account token that getResultAccountToken reads
     * from the response.
     */
    private String token;

    public GitkitLoginRequest(Context context, WebserviceListener<GitkitLoginRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        addParameter("displayname", displayName);
        addParameter("token", token);
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Throws IllegalArgumentException when the reply's status name matches no
     * SimpleStatusRequest.Status constant.
     */
    @Override
    public SimpleStatusRequest.Status getResultStatus() {
        return SimpleStatusRequest.Status.valueOf(result.getStatus().toString());
    }
    /**
     * Reads the inherited result directly, with no check of its own, so it reflects a response
     * only once the base class has stored one.
     */
    public String getResultAccountToken() {
        return result.getAccountToken();
    }
}
