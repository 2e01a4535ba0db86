/*
 * Sends a username, a gender and a location to edit_profile.php. The status in the reply is turned
 * into a SimpleStatusRequest.Status by name.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

public class EditProfileRequest extends BaseWebserviceRequest {
    private static final String REMOTE_FILE_NAME = "edit_profile.php";

    private String username;
    private Picture.Gender gender;
    private String location;

    public EditProfileRequest(Context context, WebserviceListener<EditProfileRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        addParameter("username", username);
        // Only gender goes through toString(), so it must be set before send(); a null gender
        // throws NullPointerException here. The two String fields are passed as they are.
        addParameter("gender", gender.toString());
        addParameter("location", location);
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setGender(Picture.Gender gender) {
        this.gender = gender;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * valueOf needs an exact constant name. For example, a status whose toString() is OK maps to
     * Status.OK only if that constant exists; otherwise IllegalArgumentException is thrown.
     */
    @Override
    public SimpleStatusRequest.Status getResultStatus() {
        return SimpleStatusRequest.Status.valueOf(result.getStatus().toString());
    }
}
