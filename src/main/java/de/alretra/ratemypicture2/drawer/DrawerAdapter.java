/*
 * Renders each drawer entry by asking the entry for its own row view, then colors that row's
 * title: the accent color for the selected position and the dark text color for every other
 * position. The selected position starts at 0 and changes only through setSelectedItem.
 */
package de.alretra.ratemypicture2.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.utils.MyLog;

import java.util.List;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> {
	private List<DrawerItem> items;
	private LayoutInflater inflater;
	private int selectedItem = 0;

	public DrawerAdapter(Context context, List<DrawerItem> items) {
		super(context, 0, items);
		this.items = items;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		DrawerItem item = items.get(position);
		// A null entry returns the recycled view unchanged, and that view may itself be null.
		if (item == null) {
			return v;
		}

		// convertView is not reused, so each call builds a fresh row through the item.
		v = item.getView(inflater, parent);
		TextView title = (TextView) v.findViewById(R.id.draweritem_title);
		if (title == null) {
			MyLog.d("DrawerAdapter: item " + position
					+ " hat keinen Title-view");
		} else {
			if (position == selectedItem) {
				title.setTextColor(getContext().getResources().getColor(
						R.color.rmp_color));
			} else {
				title.setTextColor(getContext().getResources().getColor(
						R.color.dark_text));
			}
		}
		return v;
	}

	public void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
	}

}
