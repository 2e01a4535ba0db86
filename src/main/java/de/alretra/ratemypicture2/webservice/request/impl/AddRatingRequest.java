/*
 * Posts a user's rating of one picture to add_rating.php as p_id, r, c and g. Afterwards it reads
 * back a list of pictures and a heart count from the response's client info.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.protobuf.RmpProtobuf;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class AddRatingRequest extends BaseWebserviceRequest {
    private static final String REMOTE_FILE_NAME = "add_rating.php";

    private String pictureId;
    private int userRating;
    private Picture.Gender gender;
    /**
     * Starts at 1 and is posted as "c" unless setPictureCount changes it.
     */
    private int pictureCount = 1;

    public AddRatingRequest(Context context, WebserviceListener<? extends BaseWebserviceRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        addParameter("p_id", pictureId);
        addParameter("r", userRating);
        addParameter("c", pictureCount);
        // setGender must run before send(), because toString() on a null gender throws
        // NullPointerException.
        addParameter("g", gender.toString());
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setUserRating(int userRating) {
        this.userRating = userRating;
    }

    public void setGender(Picture.Gender gender) {
        this.gender = gender;
    }

    public void setPictureCount(int pictureCount) {
        this.pictureCount = pictureCount;
    }

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public List<Picture> getResultPictures() {
        return Picture.getPictureList(result.getPictureList());
    }

    /**
     * Falls back to 0 when getClientInfo() returns null, and otherwise returns its heart count.
     * For example, client info holding 5 hearts yields 5.
     */
    public int getResultHeartCount() {
        RmpProtobuf.ClientInfo clientInfo = result.getClientInfo();
        return clientInfo == null ? 0 : clientInfo.getHeartCount();
    }
}
