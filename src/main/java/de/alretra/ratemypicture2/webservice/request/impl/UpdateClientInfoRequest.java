/*
 * Sends the registration id given to setGcmRegistrationId as gcm_reg_id to update_client_info.php,
 * and wraps the client info in the reply in a ClientInfo container.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.ClientInfo;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;

import java.util.UUID;

public class UpdateClientInfoRequest extends BaseWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "update_client_info.php";

    private String gcmRegistrationId;

    /**
     * Takes a raw WebserviceListener, so a listener of any type argument is accepted.
     */
    public UpdateClientInfoRequest(Context context, WebserviceListener listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        addParameter("gcm_reg_id", gcmRegistrationId);

        return postRequest(REMOTE_FILE_NAME);
    }


    public void setGcmRegistrationId(String gcmRegistrationId) {

        this.gcmRegistrationId = gcmRegistrationId;
    }

    public ClientInfo getResultClientInfo() {

        // Wraps whatever client info the result returns, without a presence check.
        return new ClientInfo(this.result.getClientInfo());
    }
}
