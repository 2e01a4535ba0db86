/*
 * Shows the user's own comments, one card per comment, with the comment text and the commented
 * picture. Each card also shows how many earlier comments the same device left and how many
 * comments followed. Tapping the picture opens PictureDialog. Tapping the card or the
 * subsequent-comments button opens CommentsFragment for that device and picture.
 */
package de.alretra.ratemypicture2.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.alretra.ratemypicture2.CommentsFragment;
import de.alretra.ratemypicture2.PictureDialog;
import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.Comment;

import java.util.List;

public class MyCommentsAdapter extends CommentsAdapter {

    public MyCommentsAdapter(Activity context, List<Comment> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Comment comment = items.get(position);

        if (comment != null) {

            // A new row is inflated on every call, so convertView is never reused and no state
            // from a previous comment can remain.
            v = vi.inflate(R.layout.my_comments_list_item, parent, false);

            updateDrawableState(v, comment);

            TextView author = (TextView) v.findViewById(R.id.comments_list_text);

            author.setText(comment.getText());

            TextView previousComments = (TextView) v.findViewById(R.id.my_comments_previous_comments);

            // The count includes this comment, so a count of 3 shows 2 previous comments. A count
            // of 1 hides the line.
            if (comment.getDeviceCommentCount() > 1) {
                previousComments.setVisibility(View.VISIBLE);
                previousComments.setText(String.format(context.getResources()
                        .getString(R.string.my_comments_previous_comments),
                           comment.getDeviceCommentCount() - 1));
            } else {
                previousComments.setVisibility(View.GONE);
            }

            View menuBar = v.findViewById(R.id.menu_bar);

            // The menu bar holds the subsequent-comments button. It is hidden when no later
            // comments exist, and a count of 4 labels the button with 4.
            if (comment.getSubsequentCommentCount() > 0) {
                menuBar.setVisibility(View.VISIBLE);
                Button subsequentComments = (Button) v.findViewById(R.id.my_comments_subsequent);
                subsequentComments.setText(String.format(context.getResources()
                                .getString(R.string.my_comments_subsequent),
                                   comment.getSubsequentCommentCount()));
            } else {
                menuBar.setVisibility(View.GONE);
            }

            setPictureWithClickListener(v, comment);
            setCommentClickListener(v, comment);
        }

        return v;
    }

    /**
     * The comment's item id serves as the picture id, both for the small thumbnail and for the
     * "picture_id" extra of PictureDialog.
     */
    private void setPictureWithClickListener(View v, Comment comment) {
        ImageView authorImage = (ImageView) v.findViewById(R.id.mypictures_picture);
        setPictureById(authorImage, comment.getItemId());

        final String pictureId = comment.getItemId();

        authorImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent pictureIntent = new Intent(context, PictureDialog.class);
                pictureIntent.putExtra("picture_id", pictureId);

                context.startActivity(pictureIntent);
            }
        });
    }

    /**
     * One listener serves both the whole card and the subsequent-comments button, so either opens
     * the same CommentsFragment with the commenter's device id and the picture id.
     */
    private void setCommentClickListener(View v, Comment comment) {
        final String deviceId = comment.getDeviceId();
        final String pictureId = comment.getItemId();

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment fragment = new CommentsFragment();

                Bundle args = new Bundle();

                args.putString("device_id", deviceId);
                args.putString("picture_id", pictureId);

                fragment.setArguments(args);
                context.navigateToDetailFragment(fragment);

            }
        };

        v.findViewById(R.id.cards_frame).setOnClickListener(listener);
        v.findViewById(R.id.my_comments_subsequent).setOnClickListener(listener);
    }
}
