/*
 * Loads pictures from load_my_pictures.php, sending the value given to setOrder under the order
 * parameter, and maps the result's picture entries to Picture containers.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class LoadMyPicturesRequest extends ProgressiveListWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "load_my_pictures.php";

    private String order;

    public LoadMyPicturesRequest(Context context, WebserviceListener<LoadMyPicturesRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        // The stored order string is handed to addParameter here, so setOrder must be called
        // before send to take effect.
        addParameter("order", order);

        return postRequest(REMOTE_FILE_NAME);
    }

    public void setOrder(String order) {

        this.order = order;
    }

    public List<Picture> getResultPictures() {

        return Picture.getPictureList(this.result.getPictureList());
    }
}
