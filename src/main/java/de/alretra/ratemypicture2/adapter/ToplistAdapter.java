/*
 * Binds the ranked top list. Each row shows its rank, the picture at its aspect ratio, the owner's
 * name and more-pictures count, favorites, comments and the average rating. The image opens
 * PictureDialog, the card background and the more-pictures button open ProfileFragment, and the
 * comment count opens CommentsFragment. Rows are recycled, so every listener and tag is set again
 * on each bind.
 */
package de.alretra.ratemypicture2.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.alretra.ratemypicture2.CommentsFragment;
import de.alretra.ratemypicture2.PictureDialog;
import de.alretra.ratemypicture2.ProfileFragment;
import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.views.AspectratioImageView;

import java.util.List;

public class ToplistAdapter extends DynamicListAdapter<Picture> {

	public ToplistAdapter(Activity context, List<Picture> items) {
		super(context, items);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Recycled rows are reused as they are; everything below overwrites their content for the
        // current position. The rank text is position + 1, so position 0 reads "1.".
        if (v == null) {
			LayoutInflater vi = (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.toplist_list_item_new, null);
		}

        Picture picture = items.get(position);
		if (picture != null) {
			final AspectratioImageView authorImage = (AspectratioImageView) v.findViewById(R.id.toplist_picture);
			authorImage.setAspectRatio(picture.getAspectratio());
			setMediumPictureById(authorImage, picture.getId());
			final String pictureId = picture.getId();
			
			authorImage.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					Intent intent = new Intent(context, PictureDialog.class);
					intent.putExtra("picture_id", pictureId);

					context.startActivity(intent);
				}
			});

			TextView profileView = (TextView) v.findViewById(R.id.toplist_profile);
			profileView.setText(picture.getUsername());

			// One listener serves both the card and the button. It reads the username and device
			// id from the tags of whichever view was tapped, which is why both views receive the
			// same tags.
			View.OnClickListener profileClickListener = new OnClickListener() {

				public void onClick(View v) {
					Fragment fragment = new ProfileFragment();
					Bundle arguments = new Bundle();
					arguments.putString("device_id", (String) v.getTag(R.id.device_id));
					arguments.putString("username", (String) v.getTag(R.id.picture_username));

					fragment.setArguments(arguments);

					context.navigateToDetailFragment(fragment);
				}
			};

			View cardBg = v.findViewById(R.id.toplist_list_item_main);
			cardBg.setTag(R.id.picture_username, picture.getUsername());
			cardBg.setTag(R.id.device_id, picture.getDeviceId());
			cardBg.setOnClickListener(profileClickListener);
			
			Button morePics = (Button) v.findViewById(R.id.toplist_more_pics);
			morePics.setText(String.format(getString(R.string.toplist_more_pics), picture.getProfilePictureCount()));
			morePics.setTag(R.id.picture_username, picture.getUsername());
			morePics.setTag(R.id.device_id, picture.getDeviceId());
			morePics.setOnClickListener(profileClickListener);

			((TextView) v.findViewById(R.id.mypictures_favs)).setText(Integer.toString(picture.getFavoriteCount()));

			((TextView) v.findViewById(R.id.toplist_comments)).setText(String.format(context.getResources().getString(R.string.mypictures_view_comments), picture.getCommentCount()));
			v.findViewById(R.id.toplist_comments).setTag(R.id.picture_id, picture.getId());
			v.findViewById(R.id.toplist_comments).setTag(R.id.device_id, picture.getDeviceId());
			// Opens comments without the is_own flag, as ProfileAdapter does.
			v.findViewById(R.id.toplist_comments).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Fragment fragment = new CommentsFragment();
			        Bundle arguments = new Bundle();
			        arguments.putString("picture_id", (String)v.getTag(R.id.picture_id));
			    	arguments.putString("device_id", (String)v.getTag(R.id.device_id));

			        fragment.setArguments(arguments);

					context.navigateToDetailFragment(fragment);
				}
			});

			((TextView) v.findViewById(R.id.toplist_position)).setText(Integer.toString(position + 1) + ".");

			((TextView)v.findViewById(R.id.toplist_average)).setText(String.format(context.getResources().getString(R.string.ratings_average), picture.getAverageRating()));
		}
		
        return v;
	}
}
