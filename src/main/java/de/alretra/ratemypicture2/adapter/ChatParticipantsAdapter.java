/*
 * Lists the participants of a chat, with the row at position 0 always drawn with the owner layout
 * and without a remove button or status. Other rows show a remove button unless the participant is
 * UPDATING, plus a status label for invited or updating participants. The remove button carries
 * the device id as a tag. A single shared listener looks up the participant with that id and hands
 * it to the DeleteParticipantListener given in the constructor. Avatar and name open the
 * participant's profile using ids stored as view tags.
 */
package de.alretra.ratemypicture2.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.alretra.ratemypicture2.ProfileFragment;
import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.ChatParticipant;

import java.util.List;

public class ChatParticipantsAdapter extends DynamicSelectableListAdapter<ChatParticipant> {

    /**
     * Called without a null check from removeClickListener, so it must be set whenever a remove
     * button can be tapped.
     */
    private DeleteParticipantListener deleteListener;

    public interface DeleteParticipantListener {
        void onDelete(ChatParticipant participant);
    }

    /**
     * Shared by all rows. Only the first participant whose non-null device id equals the tag is
     * passed on. If no participant matches, for example because the list changed after the row was
     * drawn, nothing happens.
     */
    private View.OnClickListener removeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Tag der View enthält die Device-Id
            String deviceId = (String) v.getTag(R.id.device_id);
            // Liste nach Participant mit der Device-Id durchsuchen
            for (ChatParticipant participant : items) {
                if (participant.getDeviceId() != null &&
                                participant.getDeviceId().equals(deviceId)) {
                    deleteListener.onDelete(participant);
                    break;
                }
            }
        }
    };

    public ChatParticipantsAdapter(Activity context, List<ChatParticipant> items,
                    DeleteParticipantListener deleteListener) {
        super(context, items);
        this.deleteListener = deleteListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row is inflated anew and convertView is not reused, so the owner and regular
        // layouts never get mixed.
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = null;

        ChatParticipant participant = items.get(position);

        if (participant != null) {
            // Erster Eintrag = Owner
            if (position == 0) {
                v = vi.inflate(R.layout.chat_participants_list_item_owner, parent, false);
            } else {
                v = vi.inflate(R.layout.chat_participants_list_item, parent, false);
                View remove = v.findViewById(R.id.chat_participants_remove);

                // Falls Eintrag gerade aktualisiert wird, keinen Löschbutton anbieten
                if (participant.getStatus() != ChatParticipant.Status.UPDATING) {
                    // Zum Button die Device-Id als Tag hinterlegen
                    remove.setTag(R.id.device_id, participant.getDeviceId());
                    remove.setOnClickListener(removeClickListener);
                    remove.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the button's space, so an updating row
                    // lines up with the others.
                    remove.setVisibility(View.INVISIBLE);
                }

                TextView status = (TextView)v.findViewById(R.id.chat_participants_status);
                // Status nur für eingeladene oder gerade hinzugefügte Teilnehmer anzeigen
                switch (participant.getStatus()) {
                    case INVITED:
                        status.setVisibility(View.VISIBLE);
                        status.setText(R.string.chat_participant_status_invited);
                        break;
                    case UPDATING:
                        status.setVisibility(View.VISIBLE);
                        status.setText(R.string.chat_participant_status_adding);
                        break;
                    default:
                        // Any other status removes the label entirely, including its space.
                        status.setVisibility(View.GONE);
                        break;
                }
            }

            // Runs for both the owner row and regular rows, so both layouts must contain
            // usersearch_username and usersearch_picture.
            TextView username = (TextView) v.findViewById(R.id.usersearch_username);
            username.setText(participant.getUsername());

            // One listener per row, used by both the picture and the name. It reads the ids from
            // the tapped view's tags, so each of those views must carry both tags set below.
            View.OnClickListener userOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new ProfileFragment();
                    Bundle args = new Bundle();

                    args.putString("device_id", (String) v.getTag(R.id.device_id));
                    args.putString("username", (String) v.getTag(R.id.picture_username));

                    fragment.setArguments(args);

                    context.navigateToDetailFragment(fragment);
                }
            };

            ImageView authorImage = (ImageView) v.findViewById(R.id.usersearch_picture);
            setPictureById(authorImage, participant.getProfilePicture());
            // Zum Bild den Namen des Benutzers und die Device-Id hinterlegen
            authorImage.setTag(R.id.picture_username, participant.getUsername());
            authorImage.setTag(R.id.device_id, participant.getDeviceId());
            authorImage.setOnClickListener(userOnClick);

            // Zum Benutzernamen den Namen und die Device-Id hinterlegen
            username.setTag(R.id.picture_username, participant.getUsername());
            username.setTag(R.id.device_id, participant.getDeviceId());
            username.setOnClickListener(userOnClick);
        }

        return v;
    }
}
