/*
 * Loads comments from load_my_comments.php with no request parameters of its own, and converts the
 * result's comment entries into Comment containers.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Comment;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class LoadMyCommentsRequest extends ProgressiveListWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "load_my_comments.php";

    public LoadMyCommentsRequest(Context context, WebserviceListener<LoadMyCommentsRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        return postRequest(REMOTE_FILE_NAME);
    }

    /**
     * Conversion is delegated to Comment.getCommentList, the same mapping LoadCommentsRequest
     * uses, so both requests yield the same container type.
     */
    public List<Comment> getResultComments() {

        return Comment.getCommentList(this.result.getCommentList());
    }
}
