/*
 * Posts to load_latest_ratings.php with no parameters and exposes two views of the reply: the
 * rating list as Rating containers and, if one is present, the first profile wrapped in a Profile.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Profile;
import de.alretra.ratemypicture2.container.Rating;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class LoadLatestRatingsRequest extends ProgressiveListWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "load_latest_ratings.php";


    public LoadLatestRatingsRequest(Context context, WebserviceListener<LoadLatestRatingsRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        return postRequest(REMOTE_FILE_NAME);
    }

    public List<Rating> getResultRatings() {

        return Rating.getRatingList(this.result.getRatingList());
    }

    /**
     * Returns null when the result holds no profiles. With one or more, only the profile at index
     * 0 is wrapped and any others are ignored.
     */
    public Profile getResultProfile() {

        return result.getProfileCount() == 0 ? null : new Profile(this.result.getProfile(0));
    }
}
