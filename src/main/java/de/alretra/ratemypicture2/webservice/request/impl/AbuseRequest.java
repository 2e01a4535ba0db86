/*
 * Builds an abuse report for one picture. Callers set the picture id, a reason and free-text
 * details first. send() then posts them as "p", "reason" and "details" to add_abuse.php and
 * returns the UUID that postRequest gives back.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.annotation.SuppressLint;
import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.Locale;
import java.util.UUID;

public class AbuseRequest extends SimpleStatusRequest {
    private static final String REMOTE_FILE_NAME = "add_abuse.php";

    private String pictureId;
    private AbuseReason reason;
    private String details;

    /**
     * Each reason goes out under its constant name, for example OTHER, because send() posts
     * reason.toString() and the enum does not override it.
     */
    enum AbuseReason {
        NUDITY, CELEBRITY, UNDERAGE, GENDER, OTHER
    }

    public AbuseRequest(Context context, StatusListener listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        addParameter("p", pictureId);
        // setReason must run before send(), since calling toString() on a null reason throws
        // NullPointerException.
        addParameter("reason", reason.toString());
        addParameter("details", details);
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setReason(AbuseReason reason) {
        this.reason = reason;
    }

    @SuppressLint("DefaultLocale")
    public void setReason(String reason) {
        // Upper-casing in Locale.US makes "nudity" become NUDITY on every device, including under
        // a Turkish locale where the i would turn into a dotted capital. A string that matches no
        // constant makes valueOf throw IllegalArgumentException.
        this.reason = AbuseReason.valueOf(reason.toUpperCase(Locale.US));
    }

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
