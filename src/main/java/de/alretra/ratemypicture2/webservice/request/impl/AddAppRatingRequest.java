/*
 * Posts the app rating set through setRating to add_app_rating.php as parameter "r" and returns
 * postRequest's UUID.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

public class AddAppRatingRequest extends SimpleStatusRequest {
    private static final String REMOTE_FILE_NAME = "add_app_rating.php";

    /**
     * Stays 0 until setRating is called, and send() then posts that 0.
     */
    private int rating;

    public AddAppRatingRequest(Context context, StatusListener listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        addParameter("r", rating);
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
}
