/*
 * Builds a profile preview that shows either a placeholder or up to four picture thumbnails. A
 * click on the "more" link, or anywhere on the view outside its own clickable parts, is reported
 * to the listener as MORE. A click on the "add" control is reported as ADD. setPictures switches
 * between the placeholder and the thumbnails and fills the slots in order.
 */
package de.alretra.ratemypicture2.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.Picture;

import java.util.ArrayList;
import java.util.List;

public class MyProfilePictures extends FrameLayout {

    private OnMyProfileClickListener onMyProfileClickListener;

    private View mEmpty;
    private View mPictureView;

    /**
     * Holds the four thumbnail slots in layout order; setPictures relies on index i matching the
     * i-th slot.
     */
    private List<RatedImageView> ratedImageViews = new ArrayList<>();

    public MyProfilePictures(Context context) {
        super(context);
        init();
    }

    public MyProfilePictures(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public MyProfilePictures(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Each constructor calls this. It inflates the layout with no parent and then adds it as the
     * only child, so this view works as a wrapper around it.
     */
    void init() {
        LinearLayout v = (LinearLayout) inflate(getContext(), R.layout.my_profile_pictures, null);

        mEmpty = v.findViewById(R.id.my_profile_pictures_empty);
        mPictureView = v.findViewById(R.id.my_profile_pictures_pics);

        View more = v.findViewById(R.id.my_profile_pictures_more);
        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onMyProfileClickListener != null) {
                    onMyProfileClickListener.onClick(OnMyProfileClickListener.Action.MORE);
                }
            }
        });

        View add = v.findViewById(R.id.my_profile_pictures_add);
        add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onMyProfileClickListener != null) {
                    onMyProfileClickListener.onClick(OnMyProfileClickListener.Action.ADD);
                }
            }
        });

        // Exactly four slots are registered; setPictures loops over four indexes, so adding a slot
        // to the layout also needs an entry here.
        ratedImageViews.add((RatedImageView) v.findViewById(R.id.my_profile_pictures_1));
        ratedImageViews.add((RatedImageView) v.findViewById(R.id.my_profile_pictures_2));
        ratedImageViews.add((RatedImageView) v.findViewById(R.id.my_profile_pictures_3));
        ratedImageViews.add((RatedImageView) v.findViewById(R.id.my_profile_pictures_4));

        addView(v);

        // Clicks that no child handles fall through to this view and open "more" as well.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onMyProfileClickListener != null) {
                    onMyProfileClickListener.onClick(OnMyProfileClickListener.Action.MORE);
                }
            }
        });

        // Starts in the empty state until real pictures arrive.
        setPictures(null);
    }

    public void setOnMyProfileClickListener(OnMyProfileClickListener onMyProfileClickListener) {
        this.onMyProfileClickListener = onMyProfileClickListener;
    }

    /**
     * A null or empty list shows the placeholder and hides the thumbnail area; otherwise the first
     * pictures go into the slots in order.
     */
    public void setPictures(List<Picture> pictures) {
        if (pictures == null || pictures.size() == 0) {
            mEmpty.setVisibility(VISIBLE);
            mPictureView.setVisibility(GONE);
        } else {
            mEmpty.setVisibility(GONE);
            mPictureView.setVisibility(VISIBLE);

            // Unused slots are hidden; for example, 2 pictures fill slots 1 and 2 and hide 3 and
            // 4, while 6 pictures show only the first four.
            for (int i = 0; i < 4; i++) {
                RatedImageView ratedImageView = ratedImageViews.get(i);
                if (i < pictures.size()) {
                    Picture picture = pictures.get(i);
                    ratedImageView.setVisibility(VISIBLE);
                    ratedImageView.setPicture(picture);
                } else {
                    ratedImageView.setVisibility(GONE);
                }
            }
        }
    }
}
