/*
 * Drawer entry for targets that are not a fragment, tagged with a DrawerType exposed through
 * getDrawerType. Its row is built the same way as FragmentDrawerItem's: title resource, an
 * optional icon and the notification badges.
 */
package de.alretra.ratemypicture2.drawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.alretra.ratemypicture2.R;

public class OtherDrawerItem extends DrawerItem {
	public enum DrawerType {
		DRAWER_ABOUT, DRAWER_SETTINGS, DRAWER_FEEDBACK, DRAWER_PUBLIC_CHAT
	};

	private int title;
	private final int icon;
	private final DrawerType drawerType;

	public OtherDrawerItem(int title, int icon, DrawerType type) {
		this.title = title;
		this.icon = icon;
		this.drawerType = type;
	}

	@Override
	public View getView(LayoutInflater inflater, ViewGroup parent) {
		View v = inflater.inflate(R.layout.drawer_item, parent, false);
		TextView title = (TextView) v.findViewById(R.id.draweritem_title);
		if (title != null)
			title.setText(getTitle());
		ImageView iconView = (ImageView) v.findViewById(R.id.draweritem_icon);
		// Icon ids of 0 or less leave the layout's default image in place.
		if (iconView != null && icon > 0)
			iconView.setImageResource(icon);
		setNotificationViews(v);
		return v;
	}

	public int getTitle() {
		return this.title;
	}

	public DrawerType getDrawerType() {
		return this.drawerType;
	}

	public void setTitle(int title) {
		this.title = title;
	}

}
