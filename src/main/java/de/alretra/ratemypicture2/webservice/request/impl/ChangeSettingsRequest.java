/*
 * Posts three account settings to change_settings.php and maps the reply's status onto
 * SimpleStatusRequest.Status. The two booleans are sent as 1 or 0, and the gender limitation as
 * the string given.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

public class ChangeSettingsRequest extends BaseWebserviceRequest {
    private static final String REMOTE_FILE_NAME = "change_settings.php";

    private boolean anonymousRatings;
    private boolean myPicsCommentsNotification;
    private String genderLimitation;

    public ChangeSettingsRequest(Context context, WebserviceListener<ChangeSettingsRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        // Booleans become integers: true posts 1 and false posts 0. Both fields start false, so
        // the default is 0.
        addParameter("anonymous_ratings", anonymousRatings ? 1 : 0);
        addParameter("notify_mypicscomment", myPicsCommentsNotification ? 1 : 0);
        // Passed through unchanged, with no conversion or check on this side.
        addParameter("gender_limitation", genderLimitation);
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setAnonymousRatings(boolean anonymousRatings) {
        this.anonymousRatings = anonymousRatings;
    }

    public void setMyPicsCommentsNotification(boolean myPicsCommentsNotification) {
        this.myPicsCommentsNotification = myPicsCommentsNotification;
    }

    public void setGenderLimitation(String genderLimitation) {
        this.genderLimitation = genderLimitation;
    }

    /**
     * The conversion goes by name. The string from result.getStatus().toString() must exactly
     * match a SimpleStatusRequest.Status constant, or valueOf throws IllegalArgumentException.
     */
    @Override
    public SimpleStatusRequest.Status getResultStatus() {
        return SimpleStatusRequest.Status.valueOf(result.getStatus().toString());
    }
}
