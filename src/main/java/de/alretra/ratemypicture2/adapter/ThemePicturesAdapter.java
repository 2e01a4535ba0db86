package de.alretra.ratemypicture2.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.Picture;

import java.util.List;

/**
 * Pictures of a theme week: the toplist rows (picture, username, average, favourites, comments)
 * without the rank, since theme pictures are not ranked.
 */
public class ThemePicturesAdapter extends ToplistAdapter {

	public ThemePicturesAdapter(Activity context, List<Picture> items) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		v.findViewById(R.id.toplist_position).setVisibility(View.GONE);
		return v;
	}
}
