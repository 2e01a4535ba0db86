/*
 * Requests pictures from load_profile_pictures.php with no parameters of its own. It extends
 * BaseWebserviceRequest rather than ProgressiveListWebserviceRequest, and maps the result's
 * picture entries to Picture containers.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class LoadProfilePicturesRequest extends BaseWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "load_profile_pictures.php";

    public LoadProfilePicturesRequest(Context context, WebserviceListener<LoadProfilePicturesRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        return postRequest(REMOTE_FILE_NAME);
    }

    /**
     * Only converts what the inherited result already holds, using Picture.getPictureList.
     */
    public List<Picture> getResultPictures() {

        return Picture.getPictureList(result.getPictureList());
    }
}
