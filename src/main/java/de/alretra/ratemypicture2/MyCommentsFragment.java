/*
 * Shows the user's own comments as a chat-style list anchored to the bottom, filling in the hooks
 * of DynamicUpdateDeleteListFragment. Each loaded page is reversed so that listItems runs oldest
 * first, from index 0 to the last index. getOldestItem and getNewestItem read the two ends of that
 * list. Older pages are prepended and newer pages appended, which keeps that order. Deleting sends
 * a DeleteCommentRequest for the item's id and shows a toast on success.
 */
package de.alretra.ratemypicture2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.alretra.ratemypicture2.adapter.DynamicListAdapter;
import de.alretra.ratemypicture2.adapter.MyCommentsAdapter;
import de.alretra.ratemypicture2.container.Comment;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.UpdateItemsListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.DeleteCommentRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadMyCommentsRequest;

import java.util.Collections;
import java.util.List;

public class MyCommentsFragment extends DynamicUpdateDeleteListFragment<Comment> {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected DynamicListAdapter<Comment> createListAdapter() {
		return new MyCommentsAdapter(getActivity(), listItems);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.my_comments_fragment, container, false);
		
		ListView list = (ListView) view.findViewById(R.id.dynamic_list);
		// Stacking from the bottom with normal transcript mode keeps the end of the list, where
		// the newest comments sit, in view. It also scrolls to appended items while the user is
		// already at the bottom.
		list.setStackFromBottom(true);
		list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		
		return view;
	}
	
	@Override
	protected void initEmptyView(TextView emptyMessage) {
		emptyMessage.setText(R.string.comments_empty);
	}

	@Override
	protected void initLoadingView(TextView loadingMessage) {
		loadingMessage.setText(R.string.comments_loading);
	}

	@Override
	void viewCreated(View view, Bundle savedInstanceState) {
		addEndlessScrollListener();
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_my_comments);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared before inflating, so entries put there earlier are dropped and only
		// this fragment's menu plus whatever the superclass adds remain.
		menu.clear();
		inflater.inflate(R.menu.my_comments_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	boolean onCreateActionMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.my_comments_context, menu);
		return true;
	}

	@Override
	public ProgressiveListWebserviceRequest createUpdateRequest() {
		UpdateItemsListener<LoadMyCommentsRequest, Comment> listener =
				new UpdateItemsListener<LoadMyCommentsRequest, Comment>(this) {
			@Override
			public List<Comment> handleResult(LoadMyCommentsRequest request) {
				List<Comment> comments = request.getResultComments();
				
				// A null result is passed through untouched rather than reversed.
				if (comments == null) {
					return null;
				}
				
				// The list is reversed in place to fit the oldest-first order used by
				// getOldestItem and getNewestItem, e.g. a page [c, b, a] becomes [a, b, c].
				Collections.reverse(comments);
				return comments;
			}
		};
		LoadMyCommentsRequest request = new LoadMyCommentsRequest(getActivity(), listener);
		return request;
	}
	
	@Override
	protected void deleteItem(final Comment item) {
		// On success the listener only shows a toast. The request carries just the comment id set
		// below and is sent at once.
		DeleteCommentRequest request = new DeleteCommentRequest(getActivity(),
				new StatusListener(this) {
					@Override
					public void webserviceSuccess(SimpleStatusRequest.Status status) {
						Toast.makeText(getActivity(), R.string.comment_deleted, Toast.LENGTH_SHORT).show();
					}
		});
		request.setCommentId(item.getId());
		request.send();
	}

	
	@Override
	protected Comment getOldestItem() {
		// Returns null when there are no items yet, whether listItems is null or empty. Otherwise
		// index 0 holds the oldest comment.
		if (listItems == null || listItems.size() == 0) {
			return null;
		}
		return listItems.get(0);
	}
	
	@Override
	protected Comment getNewestItem() {
		// Mirrors getOldestItem: null for no items, otherwise the last element, which is the
		// newest.
		if (listItems == null || listItems.size() == 0) {
			return null;
		}
		return listItems.get(listItems.size() - 1);
	}

	@Override
	public void addOlderItems(List<Comment> items) {
		// Older comments go to the front so the list stays oldest first.
		prependItems(items);
	}

	@Override
	public void addNewerItems(List<Comment> items, boolean skippedItems) {
		// skippedItems is not used; newer comments are always appended after the current last
		// item.
		appendItems(items);
	}
}
