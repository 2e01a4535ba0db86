/*
 * Posts the chosen picture id as p_id to edit_profile_picture.php. The status in the reply is
 * mapped by name onto SimpleStatusRequest.Status.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

public class EditProfilePictureRequest extends BaseWebserviceRequest {
    private static final String REMOTE_FILE_NAME = "edit_profile_picture.php";

    private String pictureId;

    public EditProfilePictureRequest(Context context, WebserviceListener<EditProfilePictureRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        addParameter("p_id", pictureId);
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    /**
     * When the status name has no matching SimpleStatusRequest.Status constant, valueOf throws
     * IllegalArgumentException rather than returning null.
     */
    @Override
    public SimpleStatusRequest.Status getResultStatus() {
        return SimpleStatusRequest.Status.valueOf(result.getStatus().toString());
    }
}
