/*
 * Fills compact user search rows with a profile picture and username, and shows the names of users
 * not seen within the last 21 days in a lighter color.
 */
package de.alretra.ratemypicture2.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.Profile;

import java.util.Date;
import java.util.List;

public class SmallUserSearchAdapter extends DynamicSelectableListAdapter<Profile> {

    /**
     * Cut-off for counting a user as active. It is fixed once in the constructor, so it does not
     * move forward while the adapter lives.
     */
    private Date inactiveDate;

    public SmallUserSearchAdapter(Activity context, List<Profile> items) {
        super(context, items);
        // 21 * 24 * 3600 * 1000 is 1,814,400,000 ms. It is computed in int arithmetic and stays
        // below Integer.MAX_VALUE (2,147,483,647) before being subtracted from the long timestamp.
        inactiveDate = new Date(System.currentTimeMillis() - 21 * 24 * 3600 * 1000);  // now - 21 days
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.user_search_small_list_item, null);
        }

        Profile profile = items.get(position);
        if (profile != null) {
            final ImageView authorImage = (ImageView) v.findViewById(R.id.usersearch_picture);
            setPictureById(authorImage, profile.getProfilePictureId());
            TextView username = (TextView) v.findViewById(R.id.usersearch_username);
            username.setText(profile.getUsername());
            // A last-seen time strictly after the cut-off gives dark text; a time equal to or
            // before it gives medium text.
            if(profile.getLastSeen().after(inactiveDate))
                username.setTextColor(context.getResources().getColor(R.color.dark_text));
            else
                username.setTextColor(context.getResources().getColor(R.color.medium_text));
        }

        return v;
    }
}
