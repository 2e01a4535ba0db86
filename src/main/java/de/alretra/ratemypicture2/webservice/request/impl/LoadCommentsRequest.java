/*
 * Loads the comments of one picture. setPictureId stores the id, send adds it under p_id and posts
 * to load_comments.php, and getResultComments converts the result's comment entries into Comment
 * containers.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Comment;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class LoadCommentsRequest extends ProgressiveListWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "load_comments.php";

    private String pictureId;

    public LoadCommentsRequest(Context context, WebserviceListener<LoadCommentsRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        // The id is read here at send time, so setPictureId has to be called before send for it to
        // be included.
        addParameter("p_id", pictureId);

        return postRequest(REMOTE_FILE_NAME);
    }

    public void setPictureId(String pictureId) {

        this.pictureId = pictureId;
    }

    public List<Comment> getResultComments() {

        return Comment.getCommentList(this.result.getCommentList());
    }
}
