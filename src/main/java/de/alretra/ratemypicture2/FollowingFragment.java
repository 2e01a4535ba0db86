/*
 * Shows the profiles the user follows as a list and lets an item be removed by unfollowing it. The
 * base list fragment drives loading and deletion. createUpdateRequest builds a LoadFollowsRequest
 * whose listener hands back the result profiles. deleteItem sends a DeleteFollowRequest keyed by
 * the profile's id and toasts on success. Views reuse the blocked-users layout and the comments
 * context menu, and the options menu is reset to an empty one.
 */
package de.alretra.ratemypicture2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.alretra.ratemypicture2.adapter.DynamicListAdapter;
import de.alretra.ratemypicture2.adapter.FollowsAdapter;
import de.alretra.ratemypicture2.container.Profile;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.UpdateItemsListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.DeleteFollowRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadFollowsRequest;

import java.util.List;

public class FollowingFragment extends DynamicUpdateDeleteListFragment<Profile> {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected DynamicListAdapter<Profile> createListAdapter() {
		// The adapter is built over the inherited listItems list.
		return new FollowsAdapter(getActivity(), listItems);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		// Reuses the blocked-users layout for this list.
		View view = inflater.inflate(R.layout.blocked_users_fragment,
				container, false);
		return view;
	}

	@Override
	protected void initEmptyView(TextView emptyMessage) {
		emptyMessage.setText(R.string.following_empty);
	}

	@Override
	protected void initLoadingView(TextView loadingMessage) {
		loadingMessage.setText(R.string.following_loading);
	}

	@Override
	void viewCreated(View view, Bundle savedInstanceState) {
		addEndlessScrollListener();
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_following);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items left by other fragments before inflating the empty menu.
		menu.clear();
		inflater.inflate(R.menu.empty_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	boolean onCreateActionMenu(MenuInflater inflater, Menu menu) {
		// Reuses the comments context menu for the action mode on followed profiles.
		inflater.inflate(R.menu.my_comments_context, menu);
		return true;
	}

	@Override
	public ProgressiveListWebserviceRequest createUpdateRequest() {
		// Receives the finished request and extracts its profile list for the base fragment to
		// show.
		UpdateItemsListener<LoadFollowsRequest, Profile> listener = new UpdateItemsListener<LoadFollowsRequest, Profile>(
				this) {
			@Override
			public List<Profile> handleResult(LoadFollowsRequest request) {
				return request.getResultProfiles();
			}
		};

		LoadFollowsRequest request = new LoadFollowsRequest(getActivity(),
				listener);

		return request;
	}

	@Override
	protected void deleteItem(final Profile item) {
		DeleteFollowRequest request = new DeleteFollowRequest(getActivity(),
				new StatusListener(this) {
					@Override
					public void webserviceSuccess(SimpleStatusRequest.Status status) {
						// The success message fills the unfollow format string with the removed
						// profile's username.
						String msg = String
								.format(getResources().getString(
										R.string.profile_you_have_unfollowed),
										item.getUsername());
						Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
								.show();
					}
				});
		// The profile's id is what the request sends as the device id.
		request.setDeviceId(item.getId());
		request.send();
	}
}
