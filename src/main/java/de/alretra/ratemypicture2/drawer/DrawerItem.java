/*
 * Base type for drawer entries that records which notification badges an entry should show,
 * comment and rating, in a set that holds each type at most once. Subclasses build their row view
 * and call setNotificationViews, which shows or hides the two badge views to match the set.
 */
package de.alretra.ratemypicture2.drawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.alretra.ratemypicture2.R;

import java.util.HashSet;
import java.util.Set;

public abstract class DrawerItem {
	public enum NotifyType {
		COMMENT, RATING
	}

	protected Set<NotifyType> notifications = new HashSet<DrawerItem.NotifyType>();

	/**
	 * Shows or hides a notification of the given type.
	 * 
	 * @param notifyClass
	 * @param show
	 * @return true if the notification was newly added
	 */
	public boolean setNotify(NotifyType notifyClass, boolean show) {
		// Showing returns whether the type was newly added, so it returns false if the type was
		// already present. Hiding always returns false, even when a badge was actually removed.
		if (show) {
			return addNotify(notifyClass);
		} else {
			removeNotify(notifyClass);
			return false;
		}
	}

	public boolean addNotify(NotifyType notifyClass) {
		return notifications.add(notifyClass);
	}

	public void removeNotify(NotifyType notifyClass) {
		notifications.remove(notifyClass);
	}

	public void removeAllNotifies() {
		notifications.clear();
	}

	public abstract View getView(LayoutInflater inflater, ViewGroup parent);

	protected void setNotificationViews(View v) {
		// A null view is ignored; otherwise the view is expected to contain both badge views,
		// since their lookups are used directly.
		if (v != null) {
			View vNotifyComment = v
					.findViewById(R.id.draweritem_notify_comment);
			if (notifications.contains(NotifyType.COMMENT)) {
				vNotifyComment.setVisibility(View.VISIBLE);
			} else {
				vNotifyComment.setVisibility(View.GONE);
			}
			View vNotifyRating = v.findViewById(R.id.draweritem_notify_rating);
			if (notifications.contains(NotifyType.RATING)) {
				vNotifyRating.setVisibility(View.VISIBLE);
			} else {
				vNotifyRating.setVisibility(View.GONE);
			}
		}
	}
}
