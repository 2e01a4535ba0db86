/*
 * Shows followed or found profiles as rows with avatar, username and a picture-count line. Unlike
 * the other adapters here it reuses convertView, so every field is set again on each bind. Tapping
 * the avatar opens a ProfileFragment built from ids stored as view tags.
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
import de.alretra.ratemypicture2.container.Profile;

import java.util.List;

public class FollowsAdapter extends DynamicSelectableListAdapter<Profile> {

    public FollowsAdapter(Activity context, List<Profile> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout's own root layout parameters are not
            // applied.
            v = vi.inflate(R.layout.user_search_list_item, null);
        }

        Profile profile = items.get(position);

        if (profile != null) {
            // Runs on every bind so a recycled row drops the previous profile's highlight.
            updateDrawableState(v, profile);

            ImageView authorImage = (ImageView) v.findViewById(R.id.usersearch_picture);
            setPictureById(authorImage, profile.getProfilePictureId());
            authorImage.setTag(R.id.picture_username, profile.getUsername());
            // The profile id is stored under the device_id tag and later sent to ProfileFragment
            // as "device_id".
            authorImage.setTag(R.id.device_id, profile.getId());

            authorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new ProfileFragment();
                    Bundle args = new Bundle();

                    args.putString("device_id", (String) v.getTag(R.id.device_id));
                    args.putString("username", (String) v.getTag(R.id.picture_username));

                    fragment.setArguments(args);

                    context.navigateToDetailFragment(fragment);
                }
            });

            TextView username = (TextView) v.findViewById(R.id.usersearch_username);
            username.setText(profile.getUsername());

            TextView description = (TextView) v.findViewById(R.id.usersearch_description);
            // For example, a count of 3 fills the count format with 3. A count of 0 or less shows
            // the fixed no-pictures text instead.
            if (profile.getPicCount() > 0) {
                description.setText(String.format(context.getResources()
                           .getString(R.string.usersearch_picture_count), profile.getPicCount()));
            } else {
                description.setText(R.string.usersearch_no_pictures);
            }
        }

        return v;
    }

}
