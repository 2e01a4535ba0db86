/*
 * Posts to load_my_profile.v2.php with no parameters and reads two parts of the reply: the first
 * profile, wrapped in a Profile, and the rating list, converted to Rating containers.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Profile;
import de.alretra.ratemypicture2.container.Rating;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class LoadMyProfileRequest extends ProgressiveListWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "load_my_profile.v2.php";

    private String order;

    public LoadMyProfileRequest(Context context, WebserviceListener<LoadMyProfileRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        return postRequest(REMOTE_FILE_NAME);
    }

    /**
     * Yields null when the result carries zero profiles, and otherwise wraps only the profile at
     * index 0.
     */
    public Profile getResultProfile() {

        return result.getProfileCount() == 0 ? null : new Profile(this.result.getProfile(0));
    }

    /**
     * Converts the ratings via Rating.getRatingList, reading from the same result message the
     * profile comes from.
     */
    public List<Rating> getResultRatings() {

        return Rating.getRatingList(this.result.getRatingList());
    }
}
