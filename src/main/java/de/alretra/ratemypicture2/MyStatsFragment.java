/*
 * Shows the profile's rating statistics. onCreateView binds every stat widget to a field, and each
 * onResume fills them from the Profile in the main activity's ClientInfo. If no profile is loaded
 * yet, it asks the activity to refresh and shows a toast instead. Several values also pick a
 * descriptive string by thresholds: the average rating, the shape of the per-rating counts (found
 * by the three private helpers) and the ratio of followers to followed users.
 */
package de.alretra.ratemypicture2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.alretra.ratemypicture2.container.ClientInfo;
import de.alretra.ratemypicture2.container.Profile;
import de.alretra.ratemypicture2.views.BarGraph;

import java.util.Date;
import java.util.List;

public class MyStatsFragment extends BaseFragment {
    /**
     * These widget fields stay null until onCreateView runs. Only updateStats writes to them, and
     * onResume calls it after the view exists.
     */
    private TextView days;
    private TextView picturesRated;
    private TextView picsPerDay;
    private TextView averageRating;
    private TextView averageRatingOpinion;
    private TextView femaleAverage;
    private TextView maleAverage;
    private TextView femalePics;
    private TextView malePics;
    private TextView follower;
    private TextView following;
    private TextView followingText;
    private TextView versusCount;
    private TextView versusCountMale;
    private TextView versusCountFemale;
    private TextView ratingDistText;
    private BarGraph ratingDist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_stats_fragment, container, false);
        days = (TextView) view.findViewById(R.id.my_stats_days);
        picturesRated = (TextView) view.findViewById(R.id.my_stats_pictures_rated);
        picsPerDay = (TextView) view.findViewById(R.id.my_stats_pics_per_day);
        femalePics = (TextView) view.findViewById(R.id.my_stats_female_pics);
        malePics = (TextView) view.findViewById(R.id.my_stats_male_pics);
        averageRating = (TextView) view.findViewById(R.id.my_stats_average_rating);
        femaleAverage = (TextView) view.findViewById(R.id.my_stats_female_average);
        maleAverage = (TextView) view.findViewById(R.id.my_stats_male_average);
        averageRatingOpinion = (TextView) view.findViewById(R.id.my_stats_average_rating_opinion);
        ratingDistText = (TextView) view.findViewById(R.id.my_stats_rating_dist_text);
        ratingDist = (BarGraph) view.findViewById(R.id.my_stats_rating_dist);
        follower = (TextView) view.findViewById(R.id.my_stats_follower);
        following = (TextView) view.findViewById(R.id.my_stats_following);
        followingText = (TextView) view.findViewById(R.id.my_stats_following_text);
        versusCount = (TextView) view.findViewById(R.id.my_stats_versus_count);
        versusCountMale = (TextView) view.findViewById(R.id.my_stats_versus_count_male);
        versusCountFemale = (TextView) view.findViewById(R.id.my_stats_versus_count_female);
        return view;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.title_stats);
    }

    @Override
    public void onResume() {
        // Refreshes on every resume, so the numbers pick up any ClientInfo update made while
        // another screen was showing.
        updateStats();
        super.onResume();
    }

    private void updateStats() {
        // Skipped while the fragment is detached, since getMainActivity and getString need a host
        // activity.
        if (getActivity() != null) {
            ClientInfo info = getMainActivity().getClientInfo();
            if (info == null || info.getProfile() == null) {
                // The widgets keep their earlier or layout-default text until a later resume finds
                // the profile.
                getMainActivity().updateClientInfo();
                Toast.makeText(getActivity(), R.string.my_stats_not_available, Toast.LENGTH_SHORT).show();
            } else {
                Profile profile = info.getProfile();
                // Milliseconds over milliseconds per day is long division, so partial days are
                // dropped before ceil sees them. For example, 36 hours gives 1 and 3 hours gives
                // 0, which max lifts to 1, so the per-day rate never divides by zero.
                int daysValue = (int) Math.max(1, Math.ceil((new Date().getTime() - profile.getDateAdded().getTime()) / (1000*60*60*24)));
                days.setText(String.format(getString(R.string.my_stats_days), daysValue));

                picturesRated.setText(String.format("%,d", profile.getRatingCountTotal()));
                // Float division, then rounding: 250 ratings over 7 days is 35.7, shown as 36.
                int picsPerDayValue = Math.round((float) profile.getRatingCountTotal() / daysValue);
                picsPerDay.setText(String.format(getString(R.string.my_stats_pics_per_day), picsPerDayValue));

                femalePics.setText(String.format("%,d", profile.getRatingCountFemale()));
                malePics.setText(String.format("%,d", profile.getRatingCountMale()));

                // Stored averages sit one below the shown scale, the same offset getRatingDistMax
                // adds to a list index to get a rating.
                float averageRatingValue = profile.getAverageRatingTotal() + 1;
                averageRating.setText(String.format("%.1f", averageRatingValue));
                femaleAverage.setText(String.format("%.1f", profile.getAverageRatingFemale() + 1));
                maleAverage.setText(String.format("%.1f", profile.getAverageRatingMale() + 1));

                // No ratings is checked first, so an empty profile gets no verdict from its
                // average. After that the bounds are strict: 9.0 lands in kind, and exactly 5.0 in
                // critical.
                if (profile.getRatingCountTotal() == 0) {
                    averageRatingOpinion.setText(R.string.my_stats_avg_rating_none);
                } else if (averageRatingValue > 9.5) {
                    averageRatingOpinion.setText(R.string.my_stats_avg_rating_gentle);
                } else if (averageRatingValue > 8.5) {
                    averageRatingOpinion.setText(R.string.my_stats_avg_rating_kind);
                } else if (averageRatingValue > 7.5) {
                    averageRatingOpinion.setText(R.string.my_stats_avg_rating_honest);
                } else if (averageRatingValue > 5) {
                    averageRatingOpinion.setText(R.string.my_stats_avg_rating_realistic);
                } else {
                    averageRatingOpinion.setText(R.string.my_stats_avg_rating_critical);
                }

                // The distribution holds one count per rating, with index 0 for rating 1.
                // get(distMax-1) passes the peak count on, so the list must not be empty.
                int distMax = getRatingDistMax(profile.getRatingDistribution());
                int distMin = getRatingDistMin(profile.getRatingDistribution());
                int distQuantil = getRatingDistQuantil(profile.getRatingDistribution(), profile.getRatingDistribution().get(distMax-1));
                String ratingDistTextFirst = "";
                String ratingDistTextSecond;
                if (profile.getRatingCountTotal() == 0) {
                    ratingDistTextFirst = getString(R.string.my_stats_rating_dist_none);
                } else if (Math.abs(distMax - averageRatingValue) < 0.5) {
                    ratingDistTextFirst = String.format(getString(R.string.my_stats_rating_dist_same), distMax);
                } else if (Math.abs(distMax - averageRatingValue) < 1.5) {
                    ratingDistTextFirst = String.format(getString(R.string.my_stats_rating_dist_mostly_same), distMax);
                }
                if (profile.getRatingCountTotal() == 0) {
                    ratingDistTextSecond = "";
                } else if (distQuantil > 0) {
                    ratingDistTextSecond = String.format(getString(R.string.my_stats_rating_dist_quantil), distQuantil);
                } else {
                    ratingDistTextSecond = String.format(getString(R.string.my_stats_rating_dist_min), distMin);
                }
                // trim drops the joining space when either part is empty.
                ratingDistText.setText((ratingDistTextFirst + " " + ratingDistTextSecond).trim());
                ratingDist.setData(profile.getRatingDistribution());

                int versusCountValue = profile.getVersusCount();
                versusCount.setText(Integer.toString(versusCountValue));
                versusCountMale.setText(Integer.toString(profile.getVersusCountMale()));
                versusCountFemale.setText(Integer.toString(profile.getVersusCountFemale()));

                int followerValue = profile.getFollowedCount();
                int followingValue = profile.getFollowingCount();
                follower.setText(Integer.toString(followerValue));
                following.setText(Integer.toString(followingValue));
                // Branches are tried in order, so earlier ones win: 40 followers and 10 following
                // match famous before more-follower. Equal counts from 3 to 30 match no branch and
                // leave the text unchanged.
                if (followerValue == 0 && followingValue == 0) {
                    followingText.setText(R.string.my_stats_following_none);
                } else if (followerValue < 3 && followingValue < 3) {
                    followingText.setText(R.string.my_stats_following_barely);
                } else if (followerValue > followingValue * 3 && followerValue > 30) {
                    followingText.setText(R.string.my_stats_following_famous);
                } else if (followerValue > followingValue) {
                    followingText.setText(R.string.my_stats_following_more_follower);
                } else if (followerValue < followingValue) {
                    followingText.setText(R.string.my_stats_following_more_following);
                } else if (followerValue > 30 && followingValue > 30) {
                    followingText.setText(R.string.my_stats_following_a_lot);
                }
            }
        }
    }

    /**
     * Returns the 1-based rating with the largest count. Only a strictly larger count replaces the
     * best, so ties keep the lowest rating. An empty list, or all zero counts, gives 1.
     */
    private int getRatingDistMax(List<Integer> dist) {
        int max = 0;
        int maxRating = 0;
        for (int i=0; i<dist.size(); i++) {
            int value = dist.get(i);
            if (value > max) {
                max = value;
                maxRating = i;
            }
        }
        return maxRating + 1;
    }

    /**
     * Starts from Integer.MAX_VALUE so the first entry always becomes the candidate. Ties favour
     * the lowest rating, and an empty list gives 1.
     */
    private int getRatingDistMin(List<Integer> dist) {
        int min = Integer.MAX_VALUE;
        int minRating = 0;
        for (int i=0; i<dist.size(); i++) {
            int value = dist.get(i);
            if (value < min) {
                min = value;
                minRating = i;
            }
        }
        return minRating + 1;
    }

    /**
     * Returns the 0-based index, not a rating, of the first count above a tenth of peakCount. For
     * counts [0, 1, 5, 40] with peak 40 the bar is 4.0, so 2 is returned.
     */
    private int getRatingDistQuantil(List<Integer> dist, int peakCount) {
        for (int i=0; i<dist.size(); i++) {
            if (dist.get(i) > peakCount / 10.0) {
                return i;
            }
        }
        return 0;
    }
}
