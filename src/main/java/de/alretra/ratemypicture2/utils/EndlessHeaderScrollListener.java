package de.alretra.ratemypicture2.utils;

import android.view.View;
import android.widget.AbsListView;

import de.alretra.ratemypicture2.DynamicUpdateListLoader;

/**
 * Endless scrolling plus a floating header above the list. The list's first row is a transparent
 * spacer of the header's height, so the header follows that row up and leaves the screen with it.
 */
public class EndlessHeaderScrollListener extends EndlessScrollListener {

	private final View header;

	public EndlessHeaderScrollListener(DynamicUpdateListLoader loader, int additionalItemCount, View header) {
		super(loader, additionalItemCount);
		this.header = header;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

		if (header == null) {
			return;
		}
		float offset;
		if (firstVisibleItem == 0 && view.getChildCount() > 0) {
			// the spacer row is visible: the header moves with its top edge
			offset = Math.min(0, view.getChildAt(0).getTop() - view.getPaddingTop());
		} else {
			// the spacer row has left the screen, so the header is moved out as well
			offset = -header.getHeight();
		}
		header.setTranslationY(offset);
	}
}
