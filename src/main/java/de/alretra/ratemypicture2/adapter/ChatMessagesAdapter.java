/*
 * Renders chat messages, building picture rows itself and passing every other row type to
 * AbstractMessageAdapter. Whether to blur pictures from other users is read once from the default
 * preferences when the adapter is created. Tapping a hidden picture marks its message as revealed
 * and calls notifyDataSetChanged; on the next getView the same message takes the showImage path
 * instead. The author avatar opens a ProfileFragment. Membership events such as a user joining or
 * leaving get their own formatted text through getMessageString.
 */
package de.alretra.ratemypicture2.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.alretra.ratemypicture2.PictureDialog;
import de.alretra.ratemypicture2.ProfileFragment;
import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.ChatMessage;
import de.alretra.ratemypicture2.utils.LazyImageHelper;

import java.util.List;

public class ChatMessagesAdapter extends AbstractMessageAdapter<ChatMessage> {

    /**
     * Read only in the constructor, so a later change to the preference has no effect until a new
     * adapter is built.
     */
    private boolean hideImages;

    public ChatMessagesAdapter(Activity context, List<ChatMessage> items) {
        super(context, items);

        // When the preference has never been stored, pictures are hidden by default.
        hideImages = PreferenceManager.getDefaultSharedPreferences(context).
               getBoolean("prefs_hide_images", true);
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = getItem(position);
        // Image messages get VIEWTYPE_PICTURE and other non-text messages get VIEWTYPE_MESSAGE. Only plain text defers
        // to the base type.
        return message.getType() == ChatMessage.Type.IMAGE ? VIEWTYPE_PICTURE :
            message.getType() != ChatMessage.Type.TEXT ? VIEWTYPE_MESSAGE : super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only VIEWTYPE_PICTURE is built here. Every other type goes to the base adapter, so a
        // picture row never reaches the base getView.
        View view = getItemViewType(position) == VIEWTYPE_PICTURE ? getPictureView(position, convertView, parent) :
               super.getView(position, convertView, parent);

        return view;
    }

    /**
     * Always inflates a fresh view and ignores convertView, because own and foreign pictures use
     * different layouts. Views set only in one branch, such as the unveil hint, therefore start
     * from the layout's default state.
     */
    private View getPictureView(int position, View convertView, ViewGroup parent) {
        ChatMessage message = items.get(position);
        View view;

        if (message.isOwn()) {
            view = inflater.inflate(R.layout.messages_list_item_picture_own,
                            parent, false);
        } else {
            view = inflater.inflate(R.layout.messages_list_item_picture,
                            parent, false);
        }

        updateDrawableState(view, message);

        TextView author = (TextView) view.findViewById(R.id.messages_item_author);
        TextView date = (TextView) view.findViewById(R.id.messages_item_date);
        ImageView authorPicture = (ImageView) view.findViewById(R.id.messages_item_author_picture);
        ImageView picture = (ImageView) view.findViewById(R.id.messages_item_picture);

        author.setText(getAuthorName(message));
        date.setText(formatDate(message.getDate()));
        setPictureById(authorPicture, message.getProfilePicture());
        // Copied into finals so the anonymous listener keeps the values of the message bound at
        // this moment.
        final String deviceId = message.getDeviceId();
        final String username = message.getUsername();

        authorPicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Fragment fragment = new ProfileFragment();
                Bundle args = new Bundle();

                args.putString("device_id", deviceId);
                args.putString("username", username);

                fragment.setArguments(args);

                context.navigateToDetailFragment(fragment);
            }
        });

        // Made visible only in the hidden branch. The else branch leaves it at the layout default,
        // which is safe because the view is never recycled here.
        View unveilImage = view.findViewById(R.id.messages_item_unveil);

        // Bild ausblenden, wenn entsprechende Einstellung der Beachtung bedarf,
        // und es sich nicht um eigene Bilder (des Nutzers) handelt.
        if (hideImages && !message.isOwn() && !message.isRevealed()) {
            // For example, with hideImages true, a foreign message whose isRevealed() is false
            // shows the hidden variant. The same message after a tap, or any own message, goes to
            // showImage.
            showHiddenImage(picture, message);
            unveilImage.setVisibility(View.VISIBLE);
        } else {
            showImage(picture, message);
        }

        return view;
    }

    /**
     * The message text carries the picture id. The drawable is cleared before the asynchronous
     * load so the previous picture does not flash. A tap opens PictureDialog with the id under the
     * key "chat_picture_id".
     */
    private void showImage(ImageView picture, ChatMessage message) {
        final String pictureId = message.getText();

        picture.setImageDrawable(null);
        String imageUri = LazyImageHelper.getSmallChatImageUri(pictureId);
        imageLoader.displayImage(imageUri, picture);

        picture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent pictureIntent = new Intent(context, PictureDialog.class);
                pictureIntent.putExtra("chat_picture_id", pictureId);

                context.startActivity(pictureIntent);
            }
        });
    }

    /**
     * Loads the hidden variant of the same picture id. The revealed flag lives on the message
     * object itself, so the picture stays uncovered while that object remains in the list.
     */
    private void showHiddenImage(ImageView picture, final ChatMessage message) {
        final String pictureId = message.getText();

        picture.setImageDrawable(null);
        String imageUri = LazyImageHelper.getHiddenChatImageUri(pictureId);
        imageLoader.displayImage(imageUri, picture);

        picture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nachricht als aufgedeckt markieren
                message.setRevealed(true);
                // Liste neu aufbauen, damit das Bild sichtbar wird
                ChatMessagesAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected String getMessageString(ChatMessage message) {
        int id;
        String messageString;

        // The four membership events put the event's username into a format string resource. All
        // other types fall back to the base text.
        switch (message.getType()) {
            case USER_JOINED:
                id = R.string.chat_user_joined;
                messageString = String.format(getString(id), message.getUsername());
                break;
            case USER_LEFT:
                id = R.string.chat_user_left;
                messageString = String.format(getString(id), message.getUsername());
                break;
            case USER_INVITED:
                id = R.string.chat_user_invited;
                messageString = String.format(getString(id), message.getUsername());
                break;
            case USER_REMOVED:
                id = R.string.chat_user_removed;
                messageString = String.format(getString(id), message.getUsername());
                break;
            default:
                messageString = super.getMessageString(message);
        };

        return messageString;
    }
}
