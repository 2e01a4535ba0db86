/*
 * Shows a list of badge ids as images, mapping each Integer through BadgesList.getDrawable to a
 * drawable resource and binding it into a reused or newly inflated row.
 */
package de.alretra.ratemypicture2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.views.BadgesList;

import java.util.List;

/**
 * Diese ArrayAdapter-Unterklasse ist für die Verwaltung der Badges in der 
 * Badges-Übersicht in der App ausschlaggebend. 
 */
public class BadgesAdapter extends ArrayAdapter<Integer> {
	private List<Integer> items;
	private LayoutInflater inflater;

	
	public BadgesAdapter(Context context, List<Integer> objects) {
		super(context, 0, objects);
		items = objects;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		// Rows are inflated from the adapter's context only when the list gives no recycled view.
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.badges_list_item,
					parent, false);
		
		Integer item = items.get(position);

		// For a null entry no drawable is set, so the image keeps whatever the reused view showed.
		if (item != null)
			((ImageView) view.findViewById(R.id.badges_list_item_badge)).setImageDrawable(getContext().getResources().getDrawable(BadgesList.getDrawable(item)));

		return view;
	}
}
