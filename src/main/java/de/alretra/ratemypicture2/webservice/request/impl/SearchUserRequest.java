/*
 * Searches users by name. setUsername stores the query, send adds it as username and posts to
 * search_user.php, and the profile entries in the result are converted to Profile containers.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Profile;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class SearchUserRequest extends ProgressiveListWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "search_user.php";

    private String username;

    public SearchUserRequest(Context context, WebserviceListener<SearchUserRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        // The query is read at send time, so setUsername must run before send.
        addParameter("username", username);

        return postRequest(REMOTE_FILE_NAME);
    }

    public void setUsername(String username) {

        this.username = username;
    }

    public List<Profile> getResultProfiles() {

        return Profile.getProfileList(result.getProfileList());
    }
}
