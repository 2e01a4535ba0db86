/*
 * Lists received ratings. Each call inflates a fresh row showing the rater's name, the score or a
 * heart, the rating time and the rated picture's thumbnail.
 */
package de.alretra.ratemypicture2.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.Rating;

import java.util.List;

public class RatingsAdapter extends DynamicListAdapter<Rating> {

	public RatingsAdapter(Activity context, List<Rating> items) {
		super(context, items);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        View v;

		LayoutInflater vi = (LayoutInflater)context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// No parent is passed and convertView is ignored, so every call inflates a new row; for a
		// null rating this empty row is returned as it is.
		v = vi.inflate(R.layout.latest_ratings_list_item, null);
		
        Rating rating = items.get(position);
		if (rating != null) {
			((TextView) v.findViewById(R.id.ratings_username)).setText(rating.getUsername());
            TextView ratingText = (TextView) v.findViewById(R.id.ratings_rating);
            ImageView heart = (ImageView) v.findViewById(R.id.ratings_heart);
            // Values up to 10 are printed as numbers, and anything higher swaps the number for a
            // heart icon: a rating of 7 shows "7", while a rating of 11 shows only the heart.
            if(rating.getRating() <= 10) {
                ratingText.setText(Integer.toString(rating.getRating()));
                ratingText.setVisibility(View.VISIBLE);
                heart.setVisibility(View.GONE);
            } else {
                ratingText.setVisibility(View.GONE);
                heart.setVisibility(View.VISIBLE);
            }
			((TextView) v.findViewById(R.id.ratings_date)).setText(DateUtils.formatDateTime(context, rating.getDate().getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_YEAR));
			
			// The thumbnail is loaded by the rated picture's id, not by anything belonging to the
			// rater.
			final ImageView image = (ImageView)v.findViewById(R.id.ratings_picture);
			setPictureById(image, rating.getPictureId());
		}
		
        return v;
	}
}
