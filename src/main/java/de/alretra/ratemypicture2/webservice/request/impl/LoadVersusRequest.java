/*
 * Requests pictures from load_versus.php, sending a count under c and the gender under g, and
 * converts the returned pictures to Picture containers. It extends BaseWebserviceRequest and
 * accepts a listener typed for any BaseWebserviceRequest subclass.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class LoadVersusRequest extends BaseWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "load_versus.php";

    private Picture.Gender gender;
    /**
     * Defaults to 1 until setPictureCount changes it, so an untouched request sends c as 1.
     */
    private int pictureCount = 1;

    public LoadVersusRequest(Context context, WebserviceListener<? extends BaseWebserviceRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        addParameter("c", pictureCount);
        // Requires setGender beforehand, because toString is called on the field directly.
        addParameter("g", gender.toString());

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
}
