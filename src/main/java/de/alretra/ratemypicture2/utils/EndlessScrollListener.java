package de.alretra.ratemypicture2.utils;

import android.widget.AbsListView;

import de.alretra.ratemypicture2.DynamicUpdateListLoader;

/**
 * Loads older items when the list is scrolled near its older end: the top for lists stacked from
 * the bottom, otherwise the bottom. Header and footer rows are not counted as items.
 */
public class EndlessScrollListener implements AbsListView.OnScrollListener {

	// how many items before the older end the next page is requested
	private static final int VISIBLE_THRESHOLD = 5;

	private final DynamicUpdateListLoader loader;
	private final int additionalItemCount;
	// item count at the last request, so a page that brings nothing new is not asked for again
	private int previousItemCount = -1;

	public EndlessScrollListener(DynamicUpdateListLoader loader, int additionalItemCount) {
		this.loader = loader;
		this.additionalItemCount = additionalItemCount;
	}

	/**
	 * Forgets the remembered count, e.g. after the whole list was loaded again.
	 */
	public void resetItemCount() {
		previousItemCount = -1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int itemCount = totalItemCount - additionalItemCount;
		if (itemCount <= 0 || itemCount == previousItemCount || loader.isLoading() || !loader.hasMoreContent()) {
			return;
		}

		boolean nearOlderEnd;
		if (view.isStackFromBottom()) {
			nearOlderEnd = firstVisibleItem <= VISIBLE_THRESHOLD;
		} else {
			nearOlderEnd = firstVisibleItem + visibleItemCount >= totalItemCount - VISIBLE_THRESHOLD;
		}

		if (nearOlderEnd) {
			MyLog.d("EndlessScrollListener: loading older items (" + itemCount + " items)");
			previousItemCount = itemCount;
			loader.loadOlderItems();
		}
	}
}
