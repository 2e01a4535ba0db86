/*
 * Collects a picture's source, gender, theme flag and Base64 data through setters; send then adds
 * them as POST parameters and posts them to the upload script, returning the id that postRequest
 * gives. send reads the fields only when it is called, so only values set before it are sent.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

/**
 * Uploads one picture of the user, optionally for the current theme week.
 */
public class UploadPictureRequest extends SimpleStatusRequest {
    private static final String REMOTE_FILE_NAME = "upload_picture.php";

    private boolean themed;
    private Picture.Source source;
    private Picture.Gender gender;
    private String pictureBase64;

    public UploadPictureRequest(Context context, StatusListener listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        // source and gender must be set before send, since toString is called on them.
        addParameter("src", source.toString());
        addParameter("g", gender.toString());
        // The flag goes out as the number 1 or 0.
        addParameter("themed", themed ? 1 : 0);
        addParameter("pic", pictureBase64);
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setThemed(boolean themed) {
        this.themed = themed;
    }

    public void setSource(Picture.Source source) {
        this.source = source;
    }

    public void setGender(Picture.Gender gender) {
        this.gender = gender;
    }

    public void setPictureBase64(String pictureBase64) {
        this.pictureBase64 = pictureBase64;
    }
}
