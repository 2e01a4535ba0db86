/*
 * Binds Comment items with the message rendering inherited from AbstractMessageAdapter and adds
 * nothing of its own; MyCommentsAdapter builds on it.
 */
package de.alretra.ratemypicture2.adapter;

import android.app.Activity;

import de.alretra.ratemypicture2.container.Comment;

import java.util.List;

public class CommentsAdapter extends AbstractMessageAdapter<Comment> {

    public CommentsAdapter(Activity context, List<Comment> items) {
        super(context, items);
    }

}
