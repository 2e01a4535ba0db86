/*
 * Loads one profile by device id. setDeviceId stores the id, send adds it as d_id and posts to
 * load_profile.php, and getResultProfile wraps the first returned profile.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Profile;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.UUID;

public class LoadProfileRequest extends ProgressiveListWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "load_profile.php";

    private String deviceId;

    public LoadProfileRequest(Context context, WebserviceListener<LoadProfileRequest> listener) {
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

    /**
     * Returns null when no profile came back. If several came back, only the one at index 0 is
     * returned.
     */
    public Profile getResultProfile() {

        return result.getProfileCount() == 0 ? null : new Profile(this.result.getProfile(0));
    }
}
