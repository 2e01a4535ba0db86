/*
 * Requests follow data by posting to load_follows.php with no parameters of its own, then maps the
 * profile entries in the inherited result to Profile containers.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Profile;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class LoadFollowsRequest extends ProgressiveListWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "load_follows.php";

    public LoadFollowsRequest(Context context, WebserviceListener<LoadFollowsRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        return postRequest(REMOTE_FILE_NAME);
    }

    /**
     * Conversion goes through Profile.getProfileList on the inherited result, and this method
     * triggers no request.
     */
    public List<Profile> getResultProfiles() {

        return Profile.getProfileList(result.getProfileList());
    }
}
