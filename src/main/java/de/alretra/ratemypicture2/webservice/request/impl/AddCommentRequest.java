/*
 * Posts a comment on a picture to add_comment.php as p_id, text, color and max_id. The comments in
 * the response are read back through Comment.getCommentList. Nothing is posted until send() runs,
 * and it reads whatever the setters last stored.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Comment;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.BaseWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class AddCommentRequest extends BaseWebserviceRequest {
    private static final String REMOTE_FILE_NAME = "add_comment.php";

    private String pictureId;
    private String text;
    private int color;
    /**
     * Unlike the other fields this one is protected, so subclasses and classes in this package can
     * set it directly. It is posted as "max_id".
     */
    protected String maxId;

    public AddCommentRequest(Context context, WebserviceListener listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {
        addParameter("p_id", pictureId);
        addParameter("text", text);
        addParameter("color", color);
        addParameter("max_id", maxId);
        return postRequest(REMOTE_FILE_NAME);
    }

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setMaxId(String maxId) {
        this.maxId = maxId;
    }

    /**
     * Reads the inherited result, so it reflects a response only once the base class has stored
     * one.
     */
    public List<Comment> getResultComments() {
        return Comment.getCommentList(result.getCommentList());
    }
}
