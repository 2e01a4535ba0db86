/*
 * Reports a comment by posting its id as c_id to report_comment.php. It extends
 * SimpleStatusRequest, takes a StatusListener instead of a typed WebserviceListener, and exposes
 * no result getter.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

public class ReportCommentRequest extends SimpleStatusRequest {

    private static final String REMOTE_FILE_NAME = "report_comment.php";

    private String commentId;

    public ReportCommentRequest(Context context, StatusListener listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        // The id comes from setCommentId and must be set before send.
        addParameter("c_id", commentId);

        return postRequest(REMOTE_FILE_NAME);
    }

    public void setCommentId(String commentId) {

        this.commentId = commentId;
    }
}
