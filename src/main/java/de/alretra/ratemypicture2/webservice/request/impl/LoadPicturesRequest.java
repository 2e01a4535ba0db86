/*
 * Fetches pictures. send always adds the gender under g and the count under c, adds p_id only when
 * a picture id has been set, and then posts to load_pictures.php. The reply yields both the
 * picture list and a heart count taken from its client info.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.protobuf.RmpProtobuf;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class LoadPicturesRequest extends BaseWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "load_pictures.php";

    private Picture.Gender gender;
    /**
     * Defaults to 1, so a request sent without a call to setPictureCount asks for a single
     * picture.
     */
    private int pictureCount = 1;
    private String pictureId;

    public LoadPicturesRequest(Context context, WebserviceListener<LoadPicturesRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        // setGender must have been called first, because toString is invoked on the field
        // directly.
        addParameter("g", gender.toString());
        addParameter("c", pictureCount);
        // A null id leaves p_id out of the request entirely, rather than sending an empty value.
        if (this.pictureId != null)
            addParameter("p_id", this.pictureId);

        return postRequest(REMOTE_FILE_NAME);
    }

    public void setGender(Picture.Gender gender) {

        this.gender = gender;
    }

    public void setPictureCount(int pictureCount) {

        this.pictureCount = pictureCount;
    }

    public int getPictureCount() {

        return pictureCount;
    }

    public List<Picture> getResultPictures() {

        return Picture.getPictureList(result.getPictureList());
    }

    public int getResultHeartCount() {

        RmpProtobuf.ClientInfo clientInfo = result.getClientInfo();
        // Falls back to 0 when the result has no client info object.
        return (clientInfo == null) ? 0 : clientInfo.getHeartCount();
    }

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }
}
