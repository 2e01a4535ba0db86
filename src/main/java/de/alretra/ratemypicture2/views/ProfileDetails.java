/*
 * A scrolling panel that inflates the profile_details layout into itself and fills it from a
 * Profile with rating averages for men and women, a rating distribution graph, follower and
 * picture counts, badges and a verified mark. setProfile stores the profile and reruns
 * updateProfile, which does nothing while no profile is set, so the constructors' call leaves the
 * inflated layout as it is. Clicks on the panel, its parent container or the show-less control all
 * go to one listener that forwards them to OnChangeListener.onHide. The show-less control stays
 * hidden until a listener is set.
 */
package de.alretra.ratemypicture2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.container.Profile;

import java.util.List;

public class ProfileDetails extends ScrollView {
	/**
	 * Callback for a request to hide the panel; onHide fires on every click that the shared hide
	 * listener handles.
	 */
	public interface OnChangeListener {
		void onHide();
	}

	private Profile profile;

	private TextView ratingAvgMen;
	private TextView ratingAvgWomen;
	private BarGraph ratingDistribution;
	private TextView ratingOthers;
	private View showLess;

	private TextView picturesOnline;
	private TextView followedBy;
	private TextView following;

	private BadgesList badgesList;

	private View verifiedAccount;

	private OnChangeListener onChangeListener;

	public ProfileDetails(Context context) {
		super(context);
		init();
	}

	public ProfileDetails(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProfileDetails(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Must run before updateProfile or setOnChangeListener can work, since both use the views
	 * looked up here.
	 */
	private void init() {
		inflate(getContext(), R.layout.profile_details, this);

		ratingAvgMen = (TextView) findViewById(R.id.profile_rating_men);
		ratingAvgWomen = (TextView) findViewById(R.id.profile_rating_women);
		ratingOthers = (TextView) findViewById(R.id.profile_rating_others);
		ratingDistribution = (BarGraph) findViewById(R.id.profile_graph);
		showLess = findViewById(R.id.profile_show_less);
		picturesOnline = (TextView) findViewById(R.id.profile_pictures_online);
		followedBy = (TextView) findViewById(R.id.profile_followed_by);
		following = (TextView) findViewById(R.id.profile_following);
		badgesList = (BadgesList) findViewById(R.id.profile_badges);
		verifiedAccount = findViewById(R.id.profile_details_verified);

		// The listener field is read at click time, so a listener set later still receives clicks;
		// while none is set, clicks do nothing.
		View.OnClickListener hideListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onChangeListener != null)
					onChangeListener.onHide();
			}
		};

		findViewById(R.id.profile_details_parent).setOnClickListener(hideListener);
		showLess.setOnClickListener(hideListener);
		// Shown again only by setOnChangeListener, so the control appears only once something can
		// receive the hide request.
		showLess.setVisibility(View.GONE);
		setOnClickListener(hideListener);

		updateProfile();
	}

	private void updateProfile() {
		// Without a profile the views keep whatever the inflated layout put in them.
		if (profile != null && getContext() != null) {
			String ratingMale = getString(R.string.profile_male);
			ratingMale += " " + getRatingString(profile.getRatingCountMale(), profile.getAverageRatingMale());
			ratingAvgMen.setText(ratingMale);

			String ratingFemale = getString(R.string.profile_female);
			ratingFemale += " " + getRatingString(profile.getRatingCountFemale(), profile.getAverageRatingFemale());
			ratingAvgWomen.setText(ratingFemale);

			// The text about ratings from others depends on the profile's own gender; any other
			// value, null included, gets the neutral text.
			if (profile.getGender() == Picture.Gender.MALE)
				ratingOthers.setText(R.string.profile_rating_others_desc_male);
			else if (profile.getGender() == Picture.Gender.FEMALE)
				ratingOthers.setText(R.string.profile_rating_others_desc_female);
			else
				ratingOthers.setText(R.string.profile_rating_others_desc);

			// Both counts are formatted with the same one-argument string, so followers and
			// followed read alike.
			followedBy.setText(String.format(getString(R.string.profile_follow_people), profile.getFollowedCount()));
			following.setText(String.format(getString(R.string.profile_follow_people), profile.getFollowingCount()));
			picturesOnline.setText(Integer.toString(profile.getPicCount()));

			ratingDistribution.setData(profile.getRatingDistribution());

			List<Integer> badges = profile.getBadges();
			// A null or empty badge list hides the badge row instead of showing an empty one.
			if (badges != null && badges.size() > 0) {
				badgesList.setBadges(profile.getBadges());
				badgesList.setVisibility(View.VISIBLE);
			} else
				badgesList.setVisibility(View.GONE);

			if (profile.getVerificationStatus() == Profile.VerificationStatus.VERIFIED) {
				verifiedAccount.setVisibility(View.VISIBLE);
			} else {
				verifiedAccount.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * No ratings show "-". Averages come 0-based (as in MyStatsFragment): shown plus 1.
	 */
	private String getRatingString(int count, float rating) {
		return count == 0 ? "-" : String.format(getResources().getString(R.string.ratings_average), rating + 1);
	}

	private String getString(int id) {
		return getResources().getString(id);
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
		updateProfile();
	}

	public OnChangeListener getOnChangeListener() {
		return onChangeListener;
	}

	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
		// Setting any listener, null included, makes the show-less control visible.
		showLess.setVisibility(View.VISIBLE);
	}


}
