/*
 * Loads the pictures of one theme. The id from setThemeId is sent as t_id to
 * load_theme_pictures.php, and the result's picture entries are converted to Picture containers.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class LoadThemePicturesRequest extends ProgressiveListWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "load_theme_pictures.php";

    private String themeId;

    public LoadThemePicturesRequest(Context context, WebserviceListener<LoadThemePicturesRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        // The id is read at send time, so setThemeId has to come before send for the id to be
        // included.
        addParameter("t_id", themeId);

        return postRequest(REMOTE_FILE_NAME);
    }

    public List<Picture> getResultPictures() {

        return Picture.getPictureList(result.getPictureList());
    }

    public void setThemeId(String themeId) {

        this.themeId = themeId;
    }
}
