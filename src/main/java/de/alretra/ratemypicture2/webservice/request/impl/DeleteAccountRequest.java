/*
 * Asks delete_account.php to delete the account, posting the reason text and a with_comments flag.
 * send() returns postRequest's UUID.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

public class DeleteAccountRequest extends SimpleStatusRequest {
    private static final String REMOTE_FILE_NAME = "delete_account.php";

    private String reason;
    private boolean withComments;

    public DeleteAccountRequest(Context context, StatusListener listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        addParameter("reason", reason);
        // The flag is sent as an int: 1 after setWithComments(true), otherwise 0. The field starts
        // false.
        addParameter("with_comments", withComments ? 1 : 0);
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setWithComments(boolean withComments) {
        this.withComments = withComments;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
