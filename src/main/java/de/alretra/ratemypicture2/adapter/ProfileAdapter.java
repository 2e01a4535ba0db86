/*
 * Binds a list of another user's pictures to recycled rows, using a holder that caches the row's
 * child views. Each bind sets the aspect-corrected medium image, favorite count, comment count and
 * rating figures. Tapping the image opens PictureDialog, and tapping the comment count opens
 * CommentsFragment for that picture and its device id.
 */
package de.alretra.ratemypicture2.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import de.alretra.ratemypicture2.CommentsFragment;
import de.alretra.ratemypicture2.PictureDialog;
import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.utils.ReportManager;
import de.alretra.ratemypicture2.views.AspectratioImageView;

import java.util.List;

public class ProfileAdapter extends DynamicListAdapter<Picture> {

    private ReportManager reportManager;
	
	public ProfileAdapter(Activity context, List<Picture> items) {
		super(context, items);
	}

	/**
	 * Caches the row's child views so a recycled row is bound without repeating the findViewById
	 * lookups.
	 */
	private static class ViewHolder {
		public AspectratioImageView picture;
		public TextView comments;
		public TextView ratingAverage;
		public TextView ratingCount;
		public TextView favoriteCount;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A recycled view with no holder tag is not reused, and a fresh row is inflated instead.
		// This covers the empty placeholder returned below for a null entry.
		if ((convertView == null) || (holder == null)) {
            convertView = inflater.inflate(R.layout.profile_list_item, parent, false);

			holder = new ViewHolder();
			holder.picture = (AspectratioImageView) convertView.findViewById(R.id.profile_picture);
			holder.comments = (TextView) convertView.findViewById(R.id.profile_comments);
			holder.ratingAverage = (TextView) convertView.findViewById(R.id.profile_avg);
			holder.ratingCount = (TextView) convertView.findViewById(R.id.profile_rating_count);
			holder.favoriteCount = (TextView) convertView.findViewById(R.id.profile_favs);
			convertView.setTag(holder);
		}

		Picture picture = items.get(position);
		if (picture == null) {
            // The placeholder carries no holder tag, so if the list hands it back later it is
            // replaced by a full row.
            convertView = new View(context);
		}
		else {
			holder.picture.setAspectRatio(picture.getAspectratio());
			setMediumPictureById(holder.picture, picture.getId());
			final String pictureId = picture.getId();
			// Listeners are set again on every bind because the row may be recycled from another
			// position; this one captures the current id.
			holder.picture.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, PictureDialog.class);
					intent.putExtra("picture_id", pictureId);

					context.startActivity(intent);
				}
			});

			holder.favoriteCount.setText(Integer.toString(picture.getFavoriteCount()));

			holder.comments.setText(String.format(getString(R.string.mypictures_view_comments), picture.getCommentCount()));
			// Tags are overwritten on each bind, so the comment listener reads the ids of the
			// picture now shown from the tapped view.
			holder.comments.setTag(R.id.picture_id, picture.getId());
			holder.comments.setTag(R.id.device_id, picture.getDeviceId());
		
			holder.comments.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Fragment fragment = new CommentsFragment();
					Bundle arguments = new Bundle();
					arguments.putString("picture_id", (String) v.getTag(R.id.picture_id));
					arguments.putString("device_id", (String) v.getTag(R.id.device_id));
					// No is_own flag is passed here, unlike the own-pictures list.
					fragment.setArguments(arguments);

					context.navigateToDetailFragment(fragment);
				}
			});
			
			holder.ratingAverage.setText(String.format(getString(R.string.ratings_average), picture.getAverageRating()));
			holder.ratingCount.setText(String.format(getString(R.string.profile_rating_count), picture.getRatingCount()));
		}
		
        return convertView;
	}
}
