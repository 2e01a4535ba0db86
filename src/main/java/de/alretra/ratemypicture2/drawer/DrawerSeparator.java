/*
 * Drawer entry that inflates a separator row and removes click and long-click handling from it; it
 * never calls setNotificationViews, so it shows no badges.
 */
package de.alretra.ratemypicture2.drawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.alretra.ratemypicture2.R;

public class DrawerSeparator extends DrawerItem {

	@Override
	public View getView(LayoutInflater inflater, ViewGroup parent) {
		View v = inflater.inflate(R.layout.drawer_separator, parent, false);
		v.setOnClickListener(null);
		v.setOnLongClickListener(null);
		v.setLongClickable(false);
		return v;
	}
}
