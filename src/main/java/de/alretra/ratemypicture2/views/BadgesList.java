/*
 * A compound view that shows a user's badges in a grid, with a description line and an empty-state
 * view, all inflated from badges_list. A static table maps badge ids 1 to 29 to a drawable and a
 * description string. The adapter and the click handler look badges up through the static getters.
 * Tapping a badge shows its description, which starts fading after two seconds. setBadges replaces
 * the ids in the list held by the adapter, refreshes it, and toggles the empty view.
 */
package de.alretra.ratemypicture2.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.adapter.BadgesAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BadgesList extends RelativeLayout {

    /**
     * This list instance is handed to the adapter in init. setBadges changes it in place and then
     * notifies the adapter, instead of assigning a new list.
     */
    private List<Integer> badges = new ArrayList<>();
    private int[] mBadges;
    private static final int BADGE_MARGIN_DP = 4;
    private int badgeMargin;
    private GridView mBadgeList;
    private BadgesAdapter adapter;
    private TextView mDescription;
    private Handler mDescriptionHandler;
    private View empty;

    /**
     * Each entry is {drawable resource, description string resource}, read by index 0 and 1 in the
     * getters below.
     */
    private static final Map<Integer, int[]> badgeResources;

    static {
        Map<Integer, int[]> aMap = new HashMap<>();
        aMap.put(1, new int[]{R.drawable.badge_rating_1, R.string.badge_rating_1});
        aMap.put(2, new int[]{R.drawable.badge_rating_2, R.string.badge_rating_2});
        aMap.put(3, new int[]{R.drawable.badge_rating_3, R.string.badge_rating_3});
        aMap.put(4, new int[]{R.drawable.badge_community_1, R.string.badge_community_chatter_1});
        aMap.put(5, new int[]{R.drawable.badge_community_2, R.string.badge_community_chatter_2});
        aMap.put(6, new int[]{R.drawable.badge_community_3, R.string.badge_community_chatter_3});
        aMap.put(7, new int[]{R.drawable.badge_feedback_1, R.string.badge_feedback1});
        aMap.put(8, new int[]{R.drawable.badge_follow_1, R.string.badge_follow1});
        aMap.put(9, new int[]{R.drawable.badge_follow_2, R.string.badge_follow2});
        aMap.put(10, new int[]{R.drawable.badge_follow_3, R.string.badge_follow3});
        aMap.put(11, new int[]{R.drawable.badge_top25, R.string.badge_top25});
        aMap.put(12, new int[]{R.drawable.badge_top10, R.string.badge_top10});
        aMap.put(13, new int[]{R.drawable.badge_top3, R.string.badge_top3});
        aMap.put(14, new int[]{R.drawable.badge_top1, R.string.badge_top1});
        aMap.put(15, new int[]{R.drawable.badge_fab_1, R.string.badge_fab1});
        aMap.put(16, new int[]{R.drawable.badge_fab_2, R.string.badge_fab2});
        aMap.put(17, new int[]{R.drawable.badge_chat_1, R.string.badge_chat1});
        aMap.put(18, new int[]{R.drawable.badge_chat_2, R.string.badge_chat2});
        aMap.put(19, new int[]{R.drawable.badge_chat_3, R.string.badge_chat3});
        aMap.put(20, new int[]{R.drawable.badge_comments_1, R.string.badge_comments1});
        aMap.put(21, new int[]{R.drawable.badge_comments_2, R.string.badge_comments2});
        aMap.put(22, new int[]{R.drawable.badge_comments_3, R.string.badge_comments3});
        aMap.put(23, new int[]{R.drawable.badge_veteran_1, R.string.badge_veteran1});
        aMap.put(24, new int[]{R.drawable.badge_veteran_2, R.string.badge_veteran2});
        aMap.put(25, new int[]{R.drawable.badge_veteran_3, R.string.badge_veteran3});
        aMap.put(26, new int[]{R.drawable.badge_versus_1, R.string.badge_versus1});
        aMap.put(27, new int[]{R.drawable.badge_versus_2, R.string.badge_versus2});
        aMap.put(28, new int[]{R.drawable.badge_versus_3, R.string.badge_versus3});
        aMap.put(29, new int[]{R.drawable.badge_versus_4, R.string.badge_versus4});
        badgeResources = aMap;
    }

    /**
     * Returns -1 for an id with no entry, such as 0 or 30.
     */
    public static int getDrawable(int id) {
        int[] resources = badgeResources.get(id);
        return resources == null ? -1 : resources[0];
    }

    public static int getDescription(int id) {
        int[] resources = badgeResources.get(id);
        return resources == null ? -1 : resources[1];
    }

    public BadgesList(Context context) {
        super(context);
        init();
    }

    public BadgesList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(11)
    public BadgesList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this.
     */
    void init() {
        // Inflating with a null root means the XML root's layout attributes are not applied.
        // addView below gives it the parent's default layout params instead.
        RelativeLayout v = (RelativeLayout) inflate(getContext(), R.layout.badges_list, null);
        mBadgeList = (GridView) v.findViewById(R.id.badges_list_badges);
        adapter = new BadgesAdapter(getContext(), badges);
        mBadgeList.setAdapter(adapter);
        mBadgeList.setOnItemClickListener(new GridView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter displays, so the tapped cell's badge
                // id is looked up.
                Integer descStringId = getDescription(badges.get(position));
                // -1 marks a badge without a known description
                if (descStringId != null && descStringId != -1) {
                    showDescription(descStringId);
                }
            }
        });
        mDescription = (TextView) v.findViewById(R.id.badges_list_desc);
        mDescription.setVisibility(GONE);
        // Converts 4 dp to pixels for the current density; at density 2.0 that is 8 px.
        badgeMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, BADGE_MARGIN_DP, getResources().getDisplayMetrics());
        empty = v.findViewById(R.id.badges_list_empty);
        addView(v);
        // Shows sample badges in the layout editor preview, where no real data is loaded.
        if (isInEditMode()) {
            setBadges(Arrays.asList(new Integer[]{2, 4, 5, 12, 16, 19, 21}));
        }
    }

    public void setBadges(List<Integer> newBadges) {
        if (mBadgeList == null || badges == null)
            return;
        badges.clear();
        // The whole contents are replaced. An empty list shows the empty-state view below.
        badges.addAll(newBadges);
        adapter.notifyDataSetChanged();
        if (badges.size() == 0)
            empty.setVisibility(VISIBLE);
        else
            empty.setVisibility(GONE);
    }

    private void showDescription(int stringId) {
        if (mDescription != null) {
            mDescription.setText(getResources().getString(stringId));
            mDescription.setVisibility(VISIBLE);
            // Resets opacity, since an earlier fade may have left the text fully transparent.
            ViewCompat.setAlpha(mDescription, 1);
            if (mDescriptionHandler != null) {
                // Removes the pending fade, so repeated taps restart the two-second timer.
                mDescriptionHandler.removeCallbacksAndMessages(null);
            } else {
                // A Handler created here is bound to the Looper of the calling thread, which for a
                // click is the UI thread.
                mDescriptionHandler = new Handler();
            }
            mDescriptionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Fades over 300 ms. The view stays VISIBLE at alpha 0 until the next tap.
                    ViewCompat.animate(mDescription).alpha(0).setDuration(300).start();
                }
            }, 2000);

        }
    }

}
