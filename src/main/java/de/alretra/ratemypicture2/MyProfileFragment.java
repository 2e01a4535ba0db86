/*
 * Builds the user's profile screen: a picture strip, recent ratings, badges, an activity meter and
 * a verification card, each linking through MainActivity to a detail fragment. Every onResume
 * sends a LoadMyProfileRequest. On success the profile and ratings fields are stored and redrawn
 * through updateProfileViews; on failure a tappable retry view appears. onViewCreated also calls
 * updateProfileViews, so fields kept from an earlier load or restored from Reservoir show before
 * the network answers. Drawing a loaded profile records the newest rating date as seen.
 * hasNewRatings and hasNewComments compare the client info dates against the marks stored in the
 * activity's preferences.
 */
package de.alretra.ratemypicture2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.alretra.ratemypicture2.container.ClientInfo;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.container.Profile;
import de.alretra.ratemypicture2.container.Rating;
import de.alretra.ratemypicture2.utils.LatestItemTracker;
import de.alretra.ratemypicture2.utils.Reservoir;
import de.alretra.ratemypicture2.views.BadgesList;
import de.alretra.ratemypicture2.views.MyProfilePictures;
import de.alretra.ratemypicture2.views.MyProfileRatings;
import de.alretra.ratemypicture2.views.OnMyProfileClickListener;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.impl.LoadMyProfileRequest;

import java.util.Date;
import java.util.List;

public class MyProfileFragment extends BaseFragment {

	/**
	 * Preferences id under which MyPicturesFragment stores the latest comment date of the user's
	 * pictures and hasNewComments reads it.
	 */
	public static final String MY_PICTURES_ID = "di_mypictures";

	/**
	 * Reservoir keys for the ratings and profile kept between instances.
	 */
	private static final String STATE_RATINGS = "state_myprofile_ratings";
	private static final String STATE_PROFILE = "state_myprofile_profile";

	private View loadingFailed;
	private View loading;
	private MyProfilePictures myProfilePictures;
	private MyProfileRatings myProfileRatings;
	private BadgesList badgesList;
	private ProgressBar activityProgress;
	private TextView activityText;
	/**
	 * Both stay null until a successful load or a restore; updateProfileViews accepts null for
	 * either.
	 */
	private List<Rating> ratings;
	private Profile profile;
	/**
	 * Filled lazily by openSharedPreferences and reused afterwards.
	 */
	private SharedPreferences sharedPrefs;

	private View verificationCard;
	private TextView verificationStatus;
	private View verificationButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.my_profile_fragment, container, false);
		
		myProfilePictures = (MyProfilePictures) view.findViewById(R.id.my_profile_pictures);
		myProfilePictures.setOnMyProfileClickListener(new OnMyProfileClickListener() {
			@Override
			public void onClick(Action action) {
				// ADD opens the add-picture screen and MORE the full picture list; any other
				// action does nothing.
				switch (action) {
					case ADD:
						getMainActivity().navigateToDetailFragment(new AddPictureFragment());
						break;
					case MORE:
						getMainActivity().navigateToDetailFragment(new MyPicturesFragment());
						break;
				}
			}
		});
		myProfileRatings = (MyProfileRatings) view.findViewById(R.id.my_profile_ratings);
		myProfileRatings.setOnMyProfileClickListener(new OnMyProfileClickListener() {
			@Override
			public void onClick(Action action) {
				// Only MORE is handled here, opening the latest-ratings list.
				switch (action) {
					case MORE:
						getMainActivity().navigateToDetailFragment(new LatestRatingsFragment());
						break;
				}
			}
		});
		
		View stats = view.findViewById(R.id.my_profile_stats);
		stats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getMainActivity().navigateToDetailFragment(new MyStatsFragment());
			}
		});
		
		View comments = view.findViewById(R.id.my_profile_comments);
		comments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getMainActivity().navigateToDetailFragment(new MyCommentsFragment());
			}
		});

		View edit = view.findViewById(R.id.my_profile_edit);
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getMainActivity().navigateToDetailFragment(new EditProfileFragment());
			}
		});

		loading = view.findViewById(R.id.my_profile_loading);
		// Hidden until updateProfile sends a request.
		loading.setVisibility(View.GONE);
		
		loadingFailed = view.findViewById(R.id.my_profile_loading_failed);
		// Tapping the failure view starts the load again.
		loadingFailed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateProfile();
			}
		});
		activityProgress = (ProgressBar) view.findViewById(R.id.profile_activity_indicator);
		activityText = (TextView) view.findViewById(R.id.profile_activity_text);
		badgesList = (BadgesList) view.findViewById(R.id.my_profile_badges);

		verificationCard = view.findViewById(R.id.my_profile_verification_card);
		// Stays hidden until updateVerificationStatus sees a profile that is not verified.
		verificationCard.setVisibility(View.GONE);
		
		verificationStatus = (TextView) view.findViewById(R.id.my_profile_verification_status);
		
		verificationButton = view.findViewById(R.id.my_profile_verify);
		verificationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getMainActivity().navigateToDetailFragment(new VerificationFragment());
			}
		});
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Draws from the current fields before any new load finishes. With no profile yet, only
		// the picture and rating views are set, both with null.
		updateProfileViews();
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_my_profile);
	}

	@Override
	public void onResume() {
		// The profile is reloaded each time the fragment resumes, not only when it is first
		// created.
		updateProfile();
		super.onResume();
	}

	private void updateProfile() {
		WebserviceListener<LoadMyProfileRequest> listener = new WebserviceListener<LoadMyProfileRequest>() {
			@Override
			public void onWebserviceSuccess(LoadMyProfileRequest request) {
				// The response may arrive after the fragment has been detached; then nothing is
				// touched.
				if (!isAttached()) {
					return;
				}
				profile = request.getResultProfile();
				// A successful call without a profile is handled like an error: toast, spinner
				// hidden, retry view shown.
				if (profile == null) {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.connection_error),
							Toast.LENGTH_SHORT).show();
					loading.setVisibility(View.GONE);
					loadingFailed.setVisibility(View.VISIBLE);
				} else {
					loading.setVisibility(View.GONE);
					ratings = request.getResultRatings();
					// The redraw is posted through runOnUiThread so it runs on the UI thread
					// whichever thread delivers the callback.
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							updateProfileViews();
						}
					});
				}
			}

			@Override
			public void onWebserviceError(LoadMyProfileRequest request,
					ErrorStatus errorStatus, Exception exception) {
				if (!isAttached()) {
					return;
				}
				loading.setVisibility(View.GONE);
				loadingFailed.setVisibility(View.VISIBLE);
			}
		};
		LoadMyProfileRequest request = new LoadMyProfileRequest(getActivity(), listener);
		request.send();
		// While the request is pending the spinner shows and the retry view is hidden.
		loading.setVisibility(View.VISIBLE);
		loadingFailed.setVisibility(View.GONE);
	}

	/**
	 * Pictures and ratings are always passed on, possibly as null. Badges, activity, verification
	 * and the seen-rating mark need a profile, since those helpers read it without checks.
	 */
	private void updateProfileViews() {
		if (getActivity() == null) {
			return;
		}
		
		List<Picture> pictures = null;
		if (profile != null) {
			pictures = profile.getPictures();
		}
		myProfilePictures.setPictures(pictures);
		myProfileRatings.setRatings(ratings);
		if (profile != null) {
			badgesList.setBadges(profile.getBadges());
			updateActivity();
			updateVerificationStatus();
			updateLatestItems();
		}
	}

	private void updateActivity() {
		// The activity value from the profile is used directly as the bar's progress.
		activityProgress.setProgress(profile.getActivity());
		if (profile.isActivityBonus()) {
			activityText.setTextColor(getResources().getColor(R.color.rating_status_good));
			activityText.setText(R.string.my_pics_activity_bonus);
		} else {
			activityText.setTextColor(getResources().getColor(R.color.medium_text));
			activityText.setText(R.string.my_pics_activity_no_bonus);
		}
	}

	private void updateVerificationStatus() {
		// A verified account hides the card. Any other state shows it with a matching message:
		// DENIED shows declined, PENDING shows pending, and UNVERIFIED or any other value shows
		// unverified.
		if (profile.getVerificationStatus() == Profile.VerificationStatus.VERIFIED) {
			verificationCard.setVisibility(View.GONE);
		} else {
			verificationCard.setVisibility(View.VISIBLE);
			
			int resId;
			switch (profile.getVerificationStatus()) {
				case DENIED:
					resId = R.string.verification_status_declined;
					break;
				case PENDING:
					resId = R.string.verification_status_pending;
					break;
				case UNVERIFIED:
				default:
					resId = R.string.verification_status_unverified;
					break;
			}
			verificationStatus.setText(resId);
			
			// The verify button is offered only for UNVERIFIED and DENIED, so a PENDING profile
			// shows its status without the button.
			if (profile.getVerificationStatus() == Profile.VerificationStatus.UNVERIFIED || 
					profile.getVerificationStatus() == Profile.VerificationStatus.DENIED) {
				verificationButton.setVisibility(View.VISIBLE);
			} else {
				verificationButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the date of the newest rating, if available, as the latest seen rating.
	 */
	private void updateLatestItems() {
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);

		// latest rating
		if (ratings != null && ratings.size() > 0) {
			// Index 0 is taken as the newest rating; an empty or missing list leaves the stored
			// mark unchanged.
			Rating item = ratings.get(0);
			LatestItemTracker.setLatestRating(sharedPref, item.getDate());
		}
	}

	/**
	 * Returns false when there is no client info or no latest comment date. Otherwise
	 * LatestItemTracker compares that date with the mark stored under MY_PICTURES_ID. Preferences
	 * are opened first because the field is filled lazily.
	 */
	private boolean hasNewComments() {
		openSharedPreferences();
		ClientInfo clientInfo = getMainActivity().getClientInfo();
		if (clientInfo == null) {
			return false;
		}
		
		Date latestMyPicsComment = clientInfo.getLatestMyPicsCommentDate();
		if (latestMyPicsComment == null) {
			// no latest comment date
			return false;
		}
		return LatestItemTracker.hasNewComments(sharedPrefs, MY_PICTURES_ID, latestMyPicsComment);
	}

	/**
	 * Works like hasNewComments but uses the latest ratings date and the rating mark written by
	 * updateLatestItems. It needs an attached activity, since openSharedPreferences may call
	 * getActivity.
	 */
	public boolean hasNewRatings() {
		openSharedPreferences();
		ClientInfo clientInfo = getMainActivity().getClientInfo();
		if (clientInfo == null) {
			return false;
		}
		
		Date latestMyRatings = clientInfo.getLatestMyRatingsDate();
		if (latestMyRatings == null) {
			// no latest rating date
			return false;
		}
		return LatestItemTracker.hasNewRatings(sharedPrefs, latestMyRatings);
	}

	private void openSharedPreferences() {
		// Only the first call reads the activity's preferences; later calls reuse the field.
		if (sharedPrefs == null) {
			sharedPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		}
	}
	
	@Override
	protected void saveData() throws Exception {
		// Each value is written only once it has been loaded.
		if (ratings != null) {
			Reservoir.put(STATE_RATINGS, ratings);
		}
		if (profile != null) {
			Reservoir.put(STATE_PROFILE, profile);
		}
	}

	@Override
	protected void restoreData() throws Exception {
		// A stored value replaces the field only when present, so a missing entry keeps whatever
		// the field already holds.
		List<Rating> ratings = Reservoir.getRatingList(STATE_RATINGS);
		if (ratings != null) {
			this.ratings = ratings;
		}
		Profile profile = Reservoir.get(STATE_PROFILE, Profile.class);
		if (profile != null) {
			this.profile = profile;
		}
	}
}
