/*
 * Lists news items from LoadWhatsNewRequest and loads further pages as the user scrolls.
 * createUpdateRequest builds a request for the first page. loadOlderItems builds the same kind of
 * request, then sets its offset to the number of items already held so the next page follows them.
 * The options menu offers a shortcut to the followers screen.
 */
package de.alretra.ratemypicture2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.alretra.ratemypicture2.adapter.DynamicListAdapter;
import de.alretra.ratemypicture2.adapter.WhatsNewAdapter;
import de.alretra.ratemypicture2.container.GenericItem;
import de.alretra.ratemypicture2.utils.MyLog;
import de.alretra.ratemypicture2.webservice.listener.UpdateItemsListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadWhatsNewRequest;

import java.util.List;

public class WhatsNewFragment extends DynamicUpdateListFragment<GenericItem> {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected DynamicListAdapter<GenericItem> createListAdapter() {
		return new WhatsNewAdapter(getActivity(), listItems);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.whatsnew_fragment, container,
				false);

		return view;
	}

	@Override
	protected void initEmptyView(TextView emptyMessage) {
		emptyMessage.setText(R.string.whatsnew_empty);
	}

	@Override
	protected void initLoadingView(TextView loadingMessage) {
		loadingMessage.setText(R.string.whatsnew_loading);
	}

	@Override
	void viewCreated(View view, Bundle savedInstanceState) {
		// Enables endless scrolling for this list, unlike the top list and user search screens.
		addEndlessScrollListener();
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_whats_new);
	}

	@Override
	public ProgressiveListWebserviceRequest createUpdateRequest() {
		UpdateItemsListener<LoadWhatsNewRequest, GenericItem> listener = new UpdateItemsListener<LoadWhatsNewRequest, GenericItem>(this) {
			@Override
			public List<GenericItem> handleResult(LoadWhatsNewRequest request) {
				return request.getResultItems();
			}
		};
		LoadWhatsNewRequest request = new LoadWhatsNewRequest(getActivity(), listener);
		return request;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops items left by other fragments before this screen's menu is
		// inflated.
		menu.clear();
		inflater.inflate(R.menu.whats_new_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_followers:
			// The cast requires the hosting activity to be MainActivity, which performs the
			// navigation.
			Fragment fragment = new FollowingFragment();
			((MainActivity) getActivity()).navigateToDetailFragment(fragment);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void loadOlderItems() {
		// Skips while a load is running, so two pages are not requested at once with the same
		// offset.
		if (isLoading()) {
			MyLog.d("Request to load older items blocked because loading is already in progress");
		} else {
			LoadWhatsNewRequest request = (LoadWhatsNewRequest) createUpdateRequest();
			// With nothing loaded there is no page to continue from, so no request is sent and no
			// spinner is shown.
			if (listItems == null || listItems.size() == 0) {
				return;
			}
			setOlderItemsLoading();
			// Example: with 20 items held, the offset is 20, so the request continues after the
			// first twenty entries.
			request.setOffset(listItems.size());
			request.setMinId("x");
			// The returned id is kept in currentUpdateRequestId, as for any update request.
			currentUpdateRequestId = request.send();
		}
	}

}
