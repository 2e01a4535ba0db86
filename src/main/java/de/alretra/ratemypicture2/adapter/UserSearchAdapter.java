/*
 * Binds each Profile in the list to a user search row showing the picture, the name tinted by
 * recent activity and a picture count, and makes a tap on the card open that user's profile. The
 * inactivity cutoff is computed once when the adapter is created, so every row compares lastSeen
 * against that same fixed moment until a new adapter is built.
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

import java.util.Date;
import java.util.List;

public class UserSearchAdapter extends DynamicSelectableListAdapter<Profile>
{
	/**
	 * Cutoff instant; a lastSeen strictly after it counts as active.
	 */
	private Date inactiveDate;

	public UserSearchAdapter(Activity context, List<Profile> items)
	{
		super(context, items);

		// users not seen within the last 21 days are shown as inactive
		inactiveDate = new Date(System.currentTimeMillis() - 1814400000L);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		// A recycled row is reused as it is; only a missing row is inflated, with attachToRoot
		// false so the list does the attaching.
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.user_search_list_item, parent, false);
		}

		Profile profile = items.get(position);
		if (profile != null)
		{
			updateDrawableState(v, profile);

			ImageView authorImage = (ImageView) v.findViewById(R.id.usersearch_picture);
			setPictureById(authorImage, profile.getProfilePictureId());
			View cardsFrame = v.findViewById(R.id.cards_frame);
			// The listener reads username and id back from these tags on the clicked view, so the
			// profile screen gets whatever this row was last bound to.
			cardsFrame.setTag(R.id.picture_username, profile.getUsername());
			cardsFrame.setTag(R.id.device_id, profile.getId());
			cardsFrame.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Fragment fragment = new ProfileFragment();
					Bundle arguments = new Bundle();
					arguments.putString("device_id", (String) v.getTag(R.id.device_id));
					arguments.putString("username", (String) v.getTag(R.id.picture_username));
					fragment.setArguments(arguments);

					context.navigateToDetailFragment(fragment);
				}
			});

			TextView username = (TextView) v.findViewById(R.id.usersearch_username);
			username.setText(profile.getUsername());
			// Example: a user seen 20 days before the adapter was built gets dark text; one seen
			// 22 days before, or exactly at the cutoff, gets medium text.
			if (profile.getLastSeen().after(inactiveDate))
			{
				username.setTextColor(context.getResources().getColor(R.color.dark_text));
			}
			else
			{
				username.setTextColor(context.getResources().getColor(R.color.medium_text));
			}

			TextView description = (TextView) v.findViewById(R.id.usersearch_description);
			// Only a positive count is formatted into the picture count string; zero falls through
			// to the no-pictures text.
			if (profile.getPicCount() > 0)
			{
				description.setText(String.format(context.getResources().getString(R.string.usersearch_picture_count),
						profile.getPicCount()));
			}
			else
			{
				description.setText(R.string.usersearch_no_pictures);
			}

		}

		return v;
	}

}
