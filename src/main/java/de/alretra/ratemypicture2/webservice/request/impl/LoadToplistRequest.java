/*
 * Loads a toplist for one gender. setGender stores the value, send adds its string form as g and
 * posts to load_toplist.php, and getResultPictures maps the returned entries to Picture
 * containers.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class LoadToplistRequest extends ProgressiveListWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "load_toplist.php";

    private Picture.Gender gender;

    public LoadToplistRequest(Context context, WebserviceListener<LoadToplistRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        // setGender is required first, because toString is called on the field with no null check.
        addParameter("g", gender.toString());

        return postRequest(REMOTE_FILE_NAME);
    }

    public void setGender(Picture.Gender gender) {

        this.gender = gender;
    }

    public List<Picture> getResultPictures() {

        return Picture.getPictureList(result.getPictureList());
    }
}
