/*
 * Skips a picture by posting its id as p_id to skip_picture.php. As a SimpleStatusRequest it takes
 * a StatusListener and offers no result getter.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

public class SkipPictureRequest extends SimpleStatusRequest {

    private static final String REMOTE_FILE_NAME = "skip_picture.php";

    private String pictureId;

    public SkipPictureRequest(Context context, StatusListener listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        // The id is read here, so setPictureId must be called before send.
        addParameter("p_id", pictureId);

        return postRequest(REMOTE_FILE_NAME);
    }

    public void setPictureId(String pictureId) {

        this.pictureId = pictureId;
    }
}
