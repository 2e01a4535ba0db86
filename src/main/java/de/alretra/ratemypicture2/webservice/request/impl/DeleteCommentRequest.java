/*
 * Deletes one comment. send() posts the id from setCommentId as "c_id" to delete_comment.php and
 * returns postRequest's UUID.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;

import java.util.UUID;

public class DeleteCommentRequest extends SimpleStatusRequest {
    private static final String REMOTE_FILE_NAME = "delete_comment.php";

    /**
     * send() reads this only when it runs, so call setCommentId before sending.
     */
    private String commentId;

    public DeleteCommentRequest(Context context, StatusListener listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        addParameter("c_id", commentId);
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }
}
