/*
 * Searches user profiles by the name typed into a text field and lists the matches. A search
 * starts on the Enter key, on the search button, or 500 ms after the last edit.
 * createUpdateRequest turns the current text into a SearchUserRequest, or returns null when the
 * field is empty. The search button is disabled while a request is pending and re-enabled by the
 * listener's result or error callback. A banner appears when the request reports more content than
 * it returned.
 */
package de.alretra.ratemypicture2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import de.alretra.ratemypicture2.adapter.DynamicListAdapter;
import de.alretra.ratemypicture2.adapter.UserSearchAdapter;
import de.alretra.ratemypicture2.container.Profile;
import de.alretra.ratemypicture2.webservice.listener.UpdateItemsListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.impl.SearchUserRequest;

import java.util.List;

public class UserSearchFragment extends DynamicUpdateListFragment<Profile> {

	private EditText username;
	private ImageButton search;
	private View tooManyResults;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected DynamicListAdapter<Profile> createListAdapter() {
		return new UserSearchAdapter(getActivity(), listItems);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.user_search_fragment, container,
				false);

		username = (EditText) view.findViewById(R.id.usersearch_username_input);
		username.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only an IME_NULL action on key down starts a search. Returning true consumes
				// every editor action, including those that start nothing.
				if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
					updateAllItems();
				}
				return true;
			}
		});
		username.addTextChangedListener(new TextWatcher() {
			// Debounce: each edit cancels the pending timer and schedules a fresh one. For
			// example, typing three characters 200 ms apart triggers a single search 500 ms after
			// the last one.
			private java.util.Timer timer = new java.util.Timer();
			private final long DELAY = 500; // in ms

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				timer.cancel();
				timer = new java.util.Timer();
				timer.schedule(new java.util.TimerTask() {
					@Override
					public void run() {
						// The TimerTask runs on the timer's own thread, so the update is posted to
						// the UI thread. This happens only while attached, since getActivity is
						// unavailable otherwise.
						if (isAttached()) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updateAllItems();
								}
							});
						}
					}
				}, DELAY);
			}
		});

		search = (ImageButton) view.findViewById(R.id.usersearch_search);
		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateAllItems();
			}
		});

		tooManyResults = view.findViewById(R.id.usersearch_too_many_results);
		// Starts hidden; only handleResult shows it.
		tooManyResults.setVisibility(View.GONE);

		return view;
	}

	@Override
	protected void initEmptyView(TextView emptyMessage) {
		emptyMessage.setText(R.string.usersearch_empty);
	}

	@Override
	protected void initLoadingView(TextView loadingMessage) {
		loadingMessage.setText(R.string.usersearch_loading);
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_usersearch);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.empty_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public ProgressiveListWebserviceRequest createUpdateRequest() {

		String username = this.username.getText().toString();
		// Returning null for an empty field means no request exists, and the search button keeps
		// its current enabled state.
		if (username.isEmpty()) {
			return null;
		}
		// Disabled here so repeated taps cannot start overlapping searches. Both listener
		// callbacks below enable it again.
		search.setEnabled(false);

		UpdateItemsListener<SearchUserRequest, Profile> listener = new UpdateItemsListener<SearchUserRequest, Profile>(
				this) {
			@Override
			public List<Profile> handleResult(SearchUserRequest request) {
				search.setEnabled(true);
				// The banner is visible exactly when the request reports more content than the
				// profiles returned, and hidden otherwise.
				if (request.hasMoreContent()) {
					tooManyResults.setVisibility(View.VISIBLE);
				} else {
					tooManyResults.setVisibility(View.GONE);
				}
				return request.getResultProfiles();
			}

			@Override
			public void onWebserviceError(SearchUserRequest request, WebserviceListener.ErrorStatus status, Exception error) {
				// The button is touched only while attached. The superclass error handling runs
				// either way.
				if (isAttached()) {
					search.setEnabled(true);
				}
				super.onWebserviceError(request, status, error);
			}
		};
		SearchUserRequest request = new SearchUserRequest(getActivity(), listener);
		request.setUsername(username);
		return request;
	}
}
