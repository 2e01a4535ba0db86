/*
 * Lists the latest ratings below a header that shows the user's activity progress and bonus state.
 * Each loaded page goes through the listener in createUpdateRequest. It stores the first rating's
 * date as the last seen rating in the activity's preferences, caches the returned profile and
 * refreshes the header. Tapping a row opens a ProfileFragment for that rating's author via
 * MainActivity.
 */
package de.alretra.ratemypicture2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.alretra.ratemypicture2.adapter.DynamicListAdapter;
import de.alretra.ratemypicture2.adapter.RatingsAdapter;
import de.alretra.ratemypicture2.container.Profile;
import de.alretra.ratemypicture2.container.Rating;
import de.alretra.ratemypicture2.utils.LatestItemTracker;
import de.alretra.ratemypicture2.webservice.listener.UpdateItemsListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadLatestRatingsRequest;

import java.util.List;

public class LatestRatingsFragment extends DynamicUpdateListFragment<Rating> {

	private ProgressBar activityProgress;
	private TextView activityText;
	/**
	 * Last profile returned with a page of ratings. It is cached so viewCreated can refill the
	 * header when the view is rebuilt after data has arrived.
	 */
	private Profile profile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected DynamicListAdapter<Rating> createListAdapter() {
		return new RatingsAdapter(getActivity(), listItems);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.latest_ratings_fragment,
				container, false);

		setHeader(view.findViewById(R.id.latest_ratings_header));

		activityProgress = (ProgressBar) view
				.findViewById(R.id.profile_activity_indicator);
		activityText = (TextView) view.findViewById(R.id.profile_activity_text);

		return view;
	}

	@Override
	protected void initEmptyView(TextView emptyMessage) {
		emptyMessage.setText(R.string.latest_ratings_empty);
	}

	@Override
	protected void initLoadingView(TextView loadingMessage) {
		loadingMessage.setText(R.string.latest_ratings_loading);
	}

	@Override
	void viewCreated(View view, Bundle savedInstanceState) {
		// Applies a profile that was loaded before this view existed.
		if (profile != null) {
			updateHeader();
		}

		addEndlessHeaderScrollListener();

		getList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// List positions include header views. With one header, tapping position 3 maps to
				// listItems index 2.
				int itemPos = position - getList().getHeaderViewsCount();
				Rating rating = getListItems().get(itemPos);

				Fragment fragment = new ProfileFragment();
				Bundle arguments = new Bundle();
				// Opens the rater's profile with device_id and username arguments.
				arguments.putString("device_id", rating.getDeviceId());
				arguments.putString("username", rating.getUsername());
				fragment.setArguments(arguments);

				((MainActivity) getActivity())
						.navigateToDetailFragment(fragment);
			}
		});
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_ratings);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.latest_ratings_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public ProgressiveListWebserviceRequest createUpdateRequest() {
		UpdateItemsListener<LoadLatestRatingsRequest, Rating> listener = new UpdateItemsListener<LoadLatestRatingsRequest, Rating>(
				this) {
			@Override
			public List<Rating> handleResult(LoadLatestRatingsRequest request) {
				List<Rating> ratings = request.getResultRatings();
				// Recorded before the list is returned, on every page the listener handles.
				setLastSeenRatingFromList(ratings);
				
				// Overwritten by each response, so the header reflects the most recent request.
				profile = request.getResultProfile();
				updateHeader();
				
				return ratings;
			}
		};

		LoadLatestRatingsRequest request = new LoadLatestRatingsRequest(
				getActivity(), listener);

		return request;
	}

	/**
	 * Treats index 0 as the latest rating. An empty page leaves the stored value as it was.
	 */
	private void setLastSeenRatingFromList(List<Rating> ratings) {
		if (ratings.size() != 0) {
			Rating latestRating = ratings.get(0);
			setLastSeenRating(latestRating);
		}
	}

	private void setLastSeenRating(final Rating latestRating) {
		if (getActivity() != null) {
			// getPreferences is the activity's own private preferences file, not the default
			// shared preferences.
			SharedPreferences sharedPref = getActivity().getPreferences(
					Context.MODE_PRIVATE);
			LatestItemTracker.setLatestRating(sharedPref,
					latestRating.getDate());
		}
	}

	private void updateHeader() {
		// A result can arrive before the header views exist or after detaching. In that case only
		// the cached profile is kept and viewCreated applies it later.
		if (profile == null || activityProgress == null || activityText == null
				|| getActivity() == null) {
			return;
		}

		// The profile's activity value is used directly as the bar's progress, so it is read on
		// the bar's own max scale.
		activityProgress.setProgress(profile.getActivity());
		// The bonus state switches both the text colour and the message.
		if (profile.isActivityBonus()) {
			activityText.setTextColor(getResources().getColor(
					R.color.status_good));
			activityText.setText(R.string.my_pics_activity_bonus);
		} else {
			activityText.setTextColor(getResources().getColor(
					R.color.light_text));
			activityText.setText(R.string.my_pics_activity_no_bonus);
		}

	}
}
