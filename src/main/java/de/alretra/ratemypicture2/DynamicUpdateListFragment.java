/*
 * Base fragment for a list that loads items from a web service in pages: a full reload, newer
 * items and older items. The subclass supplies the adapter and a request via
 * createUpdateRequest(). Each load tags the request's range with the newest or oldest item id and
 * stores the returned id in currentUpdateRequestId. Results come back through setItems,
 * addNewerItems or addOlderItems, which change listItems on the UI thread. A load ends with
 * loadingFinished(). isLoading() blocks overlapping loads while a request is in flight or the list
 * is still applying a change.
 */
package de.alretra.ratemypicture2;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import de.alretra.ratemypicture2.adapter.DynamicListAdapter;
import de.alretra.ratemypicture2.container.ListItem;
import de.alretra.ratemypicture2.utils.EndlessHeaderScrollListener;
import de.alretra.ratemypicture2.utils.EndlessScrollListener;
import de.alretra.ratemypicture2.utils.ListViewPositionRetainer;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class DynamicUpdateListFragment<T extends ListItem> extends BaseFragment implements DynamicUpdateListHandler<T> {

	private ListView list;
	/**
	 * Kept newest first: getNewestItem reads index 0 and getOldestItem reads the last index.
	 */
	protected final List<T> listItems = new ArrayList<T>();
	private DynamicListAdapter<T> listAdapter;
	private EndlessScrollListener endlessScrollListener;
	private final ListViewPositionRetainer listViewPositionRetainer = new ListViewPositionRetainer();

	private View loadingIndicator;
	private View empty;
	private View headerLoading;
	private View headerLoadingError;

	protected boolean hasMoreContent = true;

	/**
	 * Non-null from send() until loadingFinished(). Together with listIsUpdating it decides
	 * isLoading().
	 */
	protected UUID currentUpdateRequestId;
    /**
     * Only used when set through setHeader before onCreateView runs. Otherwise initHeader is
     * skipped.
     */
    protected View header;
	/**
	 * Set at once on the calling thread by appendItems/prependItems. It is cleared in a runnable
	 * posted after the adapter update, so loads stay blocked until the list has applied the
	 * change.
	 */
	private boolean listIsUpdating = false;

	public DynamicUpdateListFragment() {
		super();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			updateAllItems();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// The adapter is built before super.onCreate and before any view exists, so subclasses
		// can't rely on views in createListAdapter.
		listAdapter = createListAdapter();
		super.onCreate(savedInstanceState);
	}

	protected abstract DynamicListAdapter<T> createListAdapter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = createView(inflater, container);
		list = (ListView) view.findViewById(R.id.dynamic_list);
		list.setEmptyView(view.findViewById(android.R.id.empty));
		list.setItemsCanFocus(false);

        if (header != null)
        {
            initHeader(inflater);
        }

		loadingIndicator = view.findViewById(R.id.dynamic_list_loading);
		empty = view.findViewById(android.R.id.empty);
		initLoadingView((TextView) view.findViewById(R.id.dynamic_list_loading_message));
		initEmptyView((TextView) view.findViewById(android.R.id.empty));

		initLoadingHeader(inflater);
		return view;
	}

	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.dynamic_list, container, false);
	}

    /**
     * Adds a blank, non-selectable header row that takes the height of the header view once that
     * view has been laid out. A 120 px header gives a 120 px spacer row.
     */
    private void initHeader(LayoutInflater inflater) {
        final View emptyListHeader = inflater.inflate(R.layout.dynamic_list_empty_header, null);
        list.addHeaderView(emptyListHeader, null, false);
        final ViewTreeObserver observer = header.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        header.getHeight());
                emptyListHeader.setLayoutParams(params);
                // The observer taken before attaching died when merged into the window's one.
                ViewTreeObserver observer = header.getViewTreeObserver();
                if (observer.isAlive()) {
                    // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older
                    // devices use the older name of the same call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        observer.removeOnGlobalLayoutListener(this);
                    } else {
                        observer.removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		viewCreated(view, savedInstanceState);
		// Header and footer views were added in onCreateView, before the adapter is set here.
		list.setAdapter(listAdapter);
		// Each new view triggers a full reload.
		updateAllItems();
		// Posted so that restoring the saved position runs after the list has laid out its rows.
		list.post(new Runnable() {
			@Override
			public void run() {
				listViewPositionRetainer.restorePosition(list);
				// push the list a little bit down after restoring the position
				if (endlessScrollListener != null) {
					list.smoothScrollBy(1, 1);
				}
			}
		});
		super.onViewCreated(view, savedInstanceState);
	}

	private void initLoadingHeader(LayoutInflater inflater) {
		View headerLoadingView = inflater.inflate(R.layout.dynamic_list_loading_header, null);
		// The loading/retry view goes at the top of a stack-from-bottom list and at the bottom
		// otherwise. Both it and the retry view start hidden.
		if (list.isStackFromBottom()) {
			list.addHeaderView(headerLoadingView, null, true);
		} else {
			list.addFooterView(headerLoadingView, null, true);
		}
		headerLoading = headerLoadingView.findViewById(R.id.dynamic_list_header_loading);
		headerLoading.setVisibility(View.GONE);
		headerLoadingError = headerLoadingView.findViewById(R.id.dynamic_list_header_loading_error);
		headerLoadingError.setVisibility(View.GONE);
		// Tapping the error view retries loading older items.
		headerLoadingError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadOlderItems();
			}
		});
	}

	void viewCreated(View view, Bundle savedInstanceState) {
	}

	@Override
	public void onDestroyView() {
		// Saved here so onViewCreated can restore it when the view is rebuilt.
		listViewPositionRetainer.savePosition(list);
		super.onDestroyView();
	}

	protected void initEmptyView(TextView emptyMessage) {
		emptyMessage.setText(R.string.dynamic_list_empty);
	}

	protected void initLoadingView(TextView loadingMessage) {
		loadingMessage.setText(R.string.dynamic_list_loading);
	}

	@Override
	public void loadingFinished() {
		resetLoadingIndicators();
		// Clearing the id lets isLoading() return false, so the next load can start.
		currentUpdateRequestId = null;
	}

	private void resetLoadingIndicators() {
		loadingIndicator.setVisibility(View.GONE);
		headerLoading.setVisibility(View.GONE);
		headerLoadingError.setVisibility(View.GONE);
	}

	protected void setUpdateLoading() {
		resetLoadingIndicators();
		loadingIndicator.setVisibility(View.VISIBLE);
		empty.setVisibility(View.GONE);
	}

	@Override
	public boolean isLoading() {
		// True while a request is pending or an append/prepend has not finished.
		return currentUpdateRequestId != null || listIsUpdating;
	}

	/**
	 * Shows no indicator of its own. It only logs when called during an active load.
	 */
	protected void setNewerItemsLoading() {
		if (isLoading()) {
			MyLog.w("Setting loading indicator despite having loading=true");
		}
	}

	protected void setOlderItemsLoading() {
		if (isLoading()) {
			MyLog.w("Setting loading indicator despite having loading=true");
		}
		resetLoadingIndicators();
		headerLoading.setVisibility(View.VISIBLE);
	}

	@Override
	public void updateAllItems() {
		// Unlike the incremental loads, this does not check isLoading(). A new request replaces
		// currentUpdateRequestId. A null request changes nothing.
		ProgressiveListWebserviceRequest request = createUpdateRequest();
		if (request != null) {
			setUpdateLoading();
			currentUpdateRequestId = request.send();
			if (endlessScrollListener != null) {
				// The endless listener's item count starts over, because the list is about to be
				// replaced.
				endlessScrollListener.resetItemCount();
			}
			if (!list.isStackFromBottom()) {
				// Jumps to the first row after the headers, unless the list grows from the bottom.
				list.setSelectionAfterHeaderView();
			}
		}

	}

	@Override
	public void loadNewerItems() {
		if (isLoading()) {
			MyLog.d("Request to load newer items blocked because loading is already in progress");
		} else {
			setNewerItemsLoading();
			ProgressiveListWebserviceRequest request = createUpdateRequest();
			// As in updateAllItems, a null request means nothing is sent.
			if (request != null) {
				// The id of the item at index 0 is sent as the max id. It is null when the list is
				// empty.
				String maxId = getIdOfNewestItem();
				request.setMaxId(maxId);
				currentUpdateRequestId = request.send();
			}
		}
	}

	protected String getIdOfNewestItem() {
		T newestItem = getNewestItem();
		return newestItem == null ? null : newestItem.getId();
	}

	protected T getNewestItem() {
		return listItems == null || listItems.size() == 0 ? null : listItems.get(0);
	}

	@Override
	public void loadOlderItems() {
		if (isLoading()) {
			MyLog.d("Request to load older items blocked because loading is already in progress");
		} else {
			ProgressiveListWebserviceRequest request = createUpdateRequest();
			// As in updateAllItems, a null request means nothing is sent and no indicator shows.
			if (request != null) {
				setOlderItemsLoading();
				// The id of the last item is sent as the min id. It is null when the list is
				// empty.
				String minId = getIdOfOldestItem();
				request.setMinId(minId);
				currentUpdateRequestId = request.send();
			}
		}
	}

	private String getIdOfOldestItem() {
		T oldestItem = getOldestItem();
		return oldestItem == null ? null : oldestItem.getId();
	}

	protected T getOldestItem() {
		return listItems == null || listItems.size() == 0 ? null : listItems.get(listItems.size() - 1);
	}

	@Override
	public void setItems(final List<T> items) {
		// Nothing happens when the fragment is detached or items is null. The list is replaced on
		// the UI thread.
		if (getActivity() != null && items != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listItems.clear();
					listItems.addAll(items);
					if (list != null && list.isStackFromBottom()) {
						// Stack-from-bottom lists select their last row so the newest end stays
						// visible.
						list.setSelection(listAdapter.getCount() - 1);
					}
					listAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void addOlderItems(List<T> items) {
		appendItems(items);
	}

	protected void appendItems(final List<T> items) {
		if (getActivity() != null && items != null) {
			listIsUpdating = true;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (T item : items) {
						// Duplicates are detected with equals(): appending [B, C] to [A, B] gives
						// [A, B, C].
						if (!listItems.contains(item)) {
							listItems.add(item);
						}
					}
					listAdapter.notifyDataSetChanged();
					list.post(new Runnable() {
						@Override
						public void run() {
							// using post, so the update is completely done and
							// the loading flag is reset here
							listIsUpdating = false;
						}
					});
				}
			});
		}
	}

	@Override
	public void addNewerItems(List<T> items, boolean skippedItems) {
		prependItems(items);
	}

	protected void prependItems(final List<T> items) {
		if (getActivity() != null && items != null) {
			listIsUpdating = true;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The position is saved before inserting and restored shifted by the number of
					// inserted items. If row 3 was first visible and 5 items are prepended, row 8
					// is restored, so the same content stays in view.
					listViewPositionRetainer.savePosition(list);
					listItems.addAll(0, items);
					listAdapter.notifyDataSetChanged();
					list.post(new Runnable() {
						@Override
						public void run() {
							// using post, so the update is completely done and
							// the loading flag is reset here
							listViewPositionRetainer.restorePositionWithOffset(list, items.size());
							listIsUpdating = false;
						}
					});
					// The next frame is skipped (returns false) unless the list shows the shifted
					// position, so no frame with the jumped content is drawn. The listener removes
					// itself after that one frame: a short list may never show that position.
					list.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							boolean drawn = false;
							// Matches the target computed by restorePositionWithOffset: saved
							// position plus the number of prepended items.
							if (list.getFirstVisiblePosition() == listViewPositionRetainer.getSavedPosition()
									+ items.size()) {
								drawn = true;
							}
							list.getViewTreeObserver().removeOnPreDrawListener(this);
							return drawn;
						}
					});
				}
			});
		}
	}

	@Override
	public void setHasMoreContent(boolean hasMore) {
		hasMoreContent = hasMore;
	}

	@Override
	public boolean hasMoreContent() {
		return hasMoreContent;
	}

	protected void addEndlessScrollListener() {
		// Header and footer rows counted by the list are passed along so the listener can subtract
		// them. With a spacer header and the loading footer this is 2. Call this only after
		// onCreateView has added them.
		int additionalItemCount = getList().getHeaderViewsCount() + getList().getFooterViewsCount();
		endlessScrollListener = new EndlessScrollListener(this, additionalItemCount);
		getList().setOnScrollListener(endlessScrollListener);
	}

    protected void addEndlessHeaderScrollListener() {
        int additionalItemCount = getList().getHeaderViewsCount() + getList().getFooterViewsCount();
        // Same as addEndlessScrollListener, but the listener also gets the header view.
        endlessScrollListener = new EndlessHeaderScrollListener(this, additionalItemCount, header);
        getList().setOnScrollListener(endlessScrollListener);
    }

	@Override
	public void onWebserviceError(WebserviceListener.ErrorStatus status) {
		super.onWebserviceError(status);
        // Shows the retry view, whose click calls loadOlderItems.
        headerLoadingError.setVisibility(View.VISIBLE);
	}

	public DynamicListAdapter<T> getListAdapter() {
		return listAdapter;
	}

	public List<T> getListItems() {
		return listItems;
	}

	public ListView getList() {
		return list;
	}

	@Override
	public UUID getCurrentUpdateRequestId() {
		return currentUpdateRequestId;
	}

    public View getHeader() {
        return header;
    }

    /**
     * Must be called before onCreateView for the spacer header row to be added.
     */
    public void setHeader(View header) {
        this.header = header;
    }
}
