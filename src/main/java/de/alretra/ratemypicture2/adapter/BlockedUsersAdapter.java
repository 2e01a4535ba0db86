/*
 * Lists blocked users, each row showing the user's picture and name, and opens that user's profile
 * when the picture is tapped. Each bind writes the user's name and device id as tags on the
 * picture, and the click listener reads them back at tap time.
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
import de.alretra.ratemypicture2.container.Block;

import java.util.List;

public class BlockedUsersAdapter extends DynamicSelectableListAdapter<Block> {

	public BlockedUsersAdapter(Activity context, List<Block> items) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A row is inflated only when no recycled view is passed.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.blocked_users_list_item, null);
		}

		final Block item = items.get(position);
		if (item != null) {
			updateDrawableState(rowView, item);

			final ImageView authorImage = (ImageView) rowView.findViewById(R.id.blocked_user_picture);

			setPictureById(authorImage, item.getPictureId());
			// The tags are keyed by resource ids, so both values sit on the same view and are
			// replaced on every bind.
			authorImage.setTag(R.id.picture_username, item.getUsername());
			authorImage.setTag(R.id.device_id, item.getDeviceId());

			authorImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Fragment frag = new ProfileFragment();
					Bundle args = new Bundle();

					// Values come from the clicked view's tags rather than from item, so they
					// match what the row last bound.
					args.putString("device_id", (String) v.getTag(R.id.device_id));
					args.putString("username", (String) v.getTag(R.id.picture_username));

					frag.setArguments(args);
					context.navigateToDetailFragment(frag);
				}
			});

			final TextView txtUsername = (TextView) rowView.findViewById(R.id.blocked_user_username);

			txtUsername.setText(item.getUsername());
		}

		return rowView;
	}

}
