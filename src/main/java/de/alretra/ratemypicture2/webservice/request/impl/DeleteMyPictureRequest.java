/*
 * Posts a single picture id as "p_id" to delete_my_pictures.php and returns postRequest's UUID.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

public class DeleteMyPictureRequest extends SimpleStatusRequest {
    private static final String REMOTE_FILE_NAME = "delete_my_pictures.php";

    /**
     * send() reads this only when it runs, so call setPictureId before sending.
     */
    private String pictureId;

    public DeleteMyPictureRequest(Context context, StatusListener listener) {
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
}
