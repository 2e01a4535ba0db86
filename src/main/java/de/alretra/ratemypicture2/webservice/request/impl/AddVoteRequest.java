/*
 * Records a vote between two pictures. send() posts the winner id as p_w_id, the loser id as
 * p_l_id, the picture count as c and the gender as g to add_vote.php. The response's picture list
 * is converted through Picture.getPictureList.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class AddVoteRequest extends BaseWebserviceRequest {
    private static final String REMOTE_FILE_NAME = "add_vote.php";

    private String winnerPictureId;
    private String loserPictureId;
    /**
     * Starts at 2 and is posted as "c" unless setPictureCount changes it. getPictureCount returns
     * the current value.
     */
    private int pictureCount = 2;
    private Picture.Gender gender;

    public AddVoteRequest(Context context, WebserviceListener<? extends BaseWebserviceRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        addParameter("p_w_id", winnerPictureId);
        addParameter("p_l_id", loserPictureId);
        addParameter("c", pictureCount);
        // gender has no default, so setGender must precede send(); otherwise toString() throws
        // NullPointerException.
        addParameter("g", gender.toString());
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setGender(Picture.Gender gender) {
        this.gender = gender;
    }

    public void setPictureCount(int pictureCount) {
        this.pictureCount = pictureCount;
    }

    public void setWinnerPictureId(String winnerPictureId) {
        this.winnerPictureId = winnerPictureId;
    }

    public void setLoserPictureId(String loserPictureId) {
        this.loserPictureId = loserPictureId;
    }

    public int getPictureCount() {
        return pictureCount;
    }

    public List<Picture> getResultPictures() {
        return Picture.getPictureList(result.getPictureList());
    }
}
