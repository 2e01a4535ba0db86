/*
 * Drawer entry that names a Fragment class to show and renders a row with its title, its icon and
 * the notification badges held in the base class. The title can be replaced after construction,
 * but the icon and fragment class cannot.
 */
package de.alretra.ratemypicture2.drawer;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.alretra.ratemypicture2.R;

public class FragmentDrawerItem extends DrawerItem {
	private int title;
	private final int icon;
	private final Class<? extends Fragment> fragmentClass;

	public FragmentDrawerItem(int title, int icon,
			Class<? extends Fragment> fragmentClass) {
		this.title = title;
		this.icon = icon;
		this.fragmentClass = fragmentClass;
	}

	public int getTitle() {
		return title;
	}

	public void setTitle(int title) {
		this.title = title;
	}

	public Class<? extends Fragment> getFragmentClass() {
		return fragmentClass;
	}

	@Override
	public View getView(LayoutInflater inflater, ViewGroup parent) {
		View v = inflater.inflate(R.layout.drawer_item, parent, false);
		TextView title = (TextView) v.findViewById(R.id.draweritem_title);
		// The title is a string resource id, so setText resolves it to the localized text.
		if (title != null)
			title.setText(getTitle());
		ImageView iconView = (ImageView) v.findViewById(R.id.draweritem_icon);
		// An icon id of 0 or less skips setting the image and leaves whatever the layout defines.
		if (iconView != null && icon > 0)
			iconView.setImageResource(icon);
		setNotificationViews(v);
		return v;
	}

}
