/*
 * Builds a profile preview listing up to three recent ratings, or an empty placeholder when there
 * are none. Each row is wrapped in an inner helper that shows the user name, a date and either a
 * colored number or a heart. Clicks on the "more" link or on the view itself are reported to the
 * listener as MORE.
 */
package de.alretra.ratemypicture2.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.Rating;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyProfileRatings extends FrameLayout {

    private OnMyProfileClickListener onMyProfileClickListener;

    private View more;
    private View mEmpty;

    /**
     * Three row helpers in layout order; setRatings fills them by index.
     */
    private List<MyProfileRatingsItem> ratingItems = new ArrayList<>();

    private Context context;

    public MyProfileRatings(Context context) {
        super(context);
        init();
    }

    public MyProfileRatings(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public MyProfileRatings(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Each constructor calls this. It inflates the layout without a parent, wraps the three rows
     * and then adds the layout as the only child.
     */
    void init() {
        LinearLayout v = (LinearLayout) inflate(getContext(), R.layout.my_profile_ratings, null);


        mEmpty = v.findViewById(R.id.my_profile_ratings_empty);
        more = v.findViewById(R.id.my_profile_ratings_more);
        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onMyProfileClickListener != null) {
                    onMyProfileClickListener.onClick(OnMyProfileClickListener.Action.MORE);
                }
            }
        });

        ratingItems.add(new MyProfileRatingsItem(v.findViewById(R.id.my_profile_ratings_item1)));
        ratingItems.add(new MyProfileRatingsItem(v.findViewById(R.id.my_profile_ratings_item2)));
        ratingItems.add(new MyProfileRatingsItem(v.findViewById(R.id.my_profile_ratings_item3)));

        addView(v);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onMyProfileClickListener != null) {
                    onMyProfileClickListener.onClick(OnMyProfileClickListener.Action.MORE);
                }
            }
        });

        // Starts empty, which hides "more", shows the placeholder and hides all rows.
        setRatings(null);
    }

    public void setOnMyProfileClickListener(OnMyProfileClickListener onMyProfileClickListener) {
        this.onMyProfileClickListener = onMyProfileClickListener;
    }

    /**
     * The "more" link is shown only when at least one rating exists, and the placeholder only when
     * none do.
     */
    public void setRatings(List<Rating> ratings) {
        if (ratings == null || ratings.size() == 0) {
            more.setVisibility(GONE);
            mEmpty.setVisibility(VISIBLE);
        } else {
            more.setVisibility(VISIBLE);
            mEmpty.setVisibility(GONE);
        }

        // Runs even for a null list, so every row is hidden in the empty state; with 5 ratings
        // only the first three are shown.
        for (int i = 0; i < 3; i++) {
            MyProfileRatingsItem ratingItem = ratingItems.get(i);
            if (ratings != null && i < ratings.size()) {
                Rating rating = ratings.get(i);
                ratingItem.setVisibility(VISIBLE);
                ratingItem.updateView(rating);
            } else {
                ratingItem.setVisibility(GONE);
            }
        }
    }

    /**
     * Keeps the child views of one row, found once when the row is wrapped, and fills them from a
     * Rating.
     */
    private class MyProfileRatingsItem {

        private final View parent;

        private View heart;
        private TextView ratingValue;
        private TextView username;
        private TextView date;

        public MyProfileRatingsItem(View parent) {
            this.parent = parent;

            setViews();
        }

        private void setViews() {

            heart = parent.findViewById(R.id.my_profile_ratings_item_heart);
            ratingValue = (TextView) parent.findViewById(R.id.my_profile_ratings_item_rating);
            username = (TextView) parent.findViewById(R.id.my_profile_ratings_item_username);
            date = (TextView) parent.findViewById(R.id.my_profile_ratings_item_date);
        }

        /**
         * A rating above 10 replaces the number with a heart; otherwise the number is colored bad
         * for values up to 4, ok for 5 and 6, and good for 7 and up. For example, 11 shows a heart
         * and 5 shows an ok-colored "5".
         */
        public void updateView(Rating rating) {
            // Ratings above 10 are shown as a heart
            if (rating.getRating() > 10) {
                heart.setVisibility(VISIBLE);
                ratingValue.setVisibility(GONE);
            } else {
                heart.setVisibility(GONE);
                ratingValue.setVisibility(VISIBLE);
                ratingValue.setText(Integer.toString(rating.getRating()));

                int color;
                if (rating.getRating() <= 4) {
                    color = getResources().getColor(R.color.rating_status_bad);
                } else if (rating.getRating() >= 7) {
                    color = getResources().getColor(R.color.rating_status_good);
                } else {
                    color = getResources().getColor(R.color.rating_status_ok);
                }
                ratingValue.setTextColor(color);
            }

            username.setText(rating.getUsername());
            date.setText(formatDate(rating.getDate()));
        }

        /**
         * Today's dates appear as a span relative to now; any other day appears as a numeric date
         * that includes the year.
         */
        private CharSequence formatDate(Date date) {
            return DateUtils.isToday(date.getTime()) ?
                    DateUtils.getRelativeTimeSpanString(date.getTime()) :
                    DateUtils.formatDateTime(getContext(), date.getTime(),
                            (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR |
                                    DateUtils.FORMAT_NUMERIC_DATE));
        }

        /**
         * Shows or hides the whole row, not just one of its child views.
         */
        public void setVisibility(int visibility) {
            parent.setVisibility(visibility);
        }
    }
}
