/*
 * Holds one Base64 picture and, on send, posts it as the only parameter to the verification upload
 * script, returning the id from postRequest.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

/**
 * Uploads the verification photo, sent as a Base64 "pic" value.
 */
public class UploadVerificationRequest extends SimpleStatusRequest {
    private static final String REMOTE_FILE_NAME = "upload_verification.php";

    private String pictureBase64;

    public UploadVerificationRequest(Context context, StatusListener listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        // The field is read only now, so only a picture set before send is posted.
        addParameter("pic", pictureBase64);
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setPictureBase64(String pictureBase64) {
        this.pictureBase64 = pictureBase64;
    }
}
