/*
 * A horizontal rating control of mMaxStars items: stars for all but the last, which is a heart
 * with a count label centred over it. XML attributes for the item count, starting score and
 * display-only mode are read before init builds the items, so the layout decides how many there
 * are. The bar intercepts every touch. Presses and drags map the x position to a whole score,
 * enlarge the item under the finger and redraw the on/off and pressed images, and a release
 * reports the score to IRatingBarCallbacks. The heart shows as on only when the score reaches it
 * and setHeartCount has given a positive count.
 */
package de.alretra.ratemypicture2.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.alretra.ratemypicture2.R;

public class RmpRatingBar extends LinearLayout {

    /**
     * One view per item, index 0 to mMaxStars - 1; the last entry is the heart image inside its
     * RelativeLayout wrapper.
     */
    private ImageView[] mStarsViews;

    /**
     * True from ACTION_DOWN until UP or CANCEL; it makes getImageResource pick the pressed image
     * set.
     */
    private boolean mIsTouchDown;

    /**
     * Index of the currently enlarged item, set to -1 when a gesture ends; getImageView turns -1
     * into null, so no release animation runs.
     */
    private int mLastStarId;
    /**
     * x of the last ACTION_DOWN, used to measure how far a drag has moved sideways.
     */
    private double mLastX;

    private int mMaxStars = 5;
    /**
     * Items count as on while their position is at most this score, so 2.5 turns on items 1 and 2
     * only.
     */
    private float mCurrentScore = 2.5f;

    /**
     * When true, touches are still consumed but change nothing.
     */
    private boolean mOnlyForDisplay;

    //size of image resized when hovering to show current preference
    private float mHighlightResize = 1.3f;

    private IRatingBarCallbacks onScoreChanged;


    public IRatingBarCallbacks getOnScoreChanged() {
        return onScoreChanged;
    }

    public void setOnScoreChanged(IRatingBarCallbacks onScoreChanged) {
        this.onScoreChanged = onScoreChanged;
    }

    public RmpRatingBar(Context context) {
        super(context);
        init();
    }

    public RmpRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeAttributes(attrs, context);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public RmpRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeAttributes(attrs, context);
        init();
    }

    /**
     * Only attributes present in the XML are visited, so the others keep their field defaults;
     * recycle hands the TypedArray back and must come after the last read.
     */
    private void initializeAttributes(AttributeSet attrs, Context context) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RmpRatingBar);
        final int N = typedArray.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = typedArray.getIndex(i);
            if (attr == R.styleable.RmpRatingBar_maxStars) {
                mMaxStars = typedArray.getInt(attr, 5);
            } else if (attr == R.styleable.RmpRatingBar_currentScore) {
                mCurrentScore = typedArray.getFloat(attr, 0);
            } else if (attr == R.styleable.RmpRatingBar_onlyForDisplay) {
                mOnlyForDisplay = typedArray.getBoolean(attr, false);
            }
        }
        typedArray.recycle();
    }

    /**
     * Runs after initializeAttributes, so mMaxStars already holds the XML value; with mMaxStars 1
     * only the heart is built, and with 0 no item at all.
     */
    void init() {

        mStarsViews = new ImageView[mMaxStars];
        for (int i = 0; i < mMaxStars; i++) {
            ImageView v;
            if (i < mMaxStars - 1) {
                // stars
                v = createStar();
                if (i == 0) {
                    // The first star gets 4 px of left padding instead of the 2 px that createStar
                    // set.
                    v.setPadding(4, 12, 2, 12);
                }
                addView(v);
            } else {
                // heart
                v = createHeart();
            }
            mStarsViews[i] = v;
        }

        refreshStars();

    }

    /**
     * Returning true sends every gesture to this view's onTouchEvent, so the item images never
     * receive touches.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // handle all touches here instead of in the child views
        return true;
    }

    /**
     * Each item owns a slot of width / mMaxStars. The score becomes the slot number once x is 10%
     * into that slot. With width 500 and 5 items, x = 105 gives round(1.45) = 1 and x = 115 gives
     * round(1.55) = 2. Values below 1 are raised to 1, and past the last item lowered to mMaxStars.
     */
    private float getScoreForPosition(float x) {

        float value = Math.round((x / ((float) getWidth() / (float) mMaxStars)) + 0.4f);

        if (value < 1) {
            value = 1;
        } else if (value > mMaxStars) {
            value = mMaxStars;
        }

        return value;
    }


    private int getImageForScore(float score) {

        // Maps a score to an array index, so score 3 gives index 2; a score of 0 or below gives
        // -1, which getImageView turns into null.
        return score > 0 ? Math.round(score) - 1 : -1;
    }

    private void refreshStars() {

        for (int i = 1; i <= mMaxStars; i++) {

            // With 5 items and score 3, items 1 to 3 are on and items 4 and 5 are off.
            boolean isOn = i <= mCurrentScore;

            if (i < mMaxStars) {
                mStarsViews[i - 1].setImageResource(getImageResource(new StarResources(), isOn));
            } else {
                // The heart also needs a positive heartCount, so with a count of 0 it stays off
                // even at the top score.
                isOn = (heartCount > 0) && isOn;
                mStarsViews[i - 1].setImageResource(getImageResource(new HeartResources(), isOn));
            }
        }
    }

    private int getImageResource(ItemResource resourceSet, boolean isOn) {

        // Picks one of four images: on or off by score, pressed or normal by mIsTouchDown.
        return isOn ? mIsTouchDown ?
                resourceSet.onPressedResource :
                resourceSet.onNormalResource
                :
                mIsTouchDown ?
                        resourceSet.offPressedResource
                        :
                        resourceSet.offNormalResource;

    }

    /**
     * Four drawable ids for one kind of item; each subclass fills them in its constructor.
     */
    private class ItemResource {
        public int offNormalResource;
        public int offPressedResource;
        public int onNormalResource;
        public int onPressedResource;
    }

    private class StarResources extends ItemResource {
        public StarResources() {
            onNormalResource = R.drawable.ratingbar_star_on_normal;
            offNormalResource = R.drawable.ratingbar_star_off_normal;

            onPressedResource = R.drawable.ratingbar_star_on_pressed;
            offPressedResource = R.drawable.ratingbar_star_off_pressed;
        }
    }

    private class HeartResources extends ItemResource {
        public HeartResources() {
            onNormalResource = R.drawable.ratingbar_heart_on_normal;
            offNormalResource = R.drawable.ratingbar_heart_off_normal;

            onPressedResource = R.drawable.ratingbar_heart_on_pressed;
            offPressedResource = R.drawable.ratingbar_heart_off_pressed;
        }
    }

    private ImageView createStar() {
        ImageView v = createItem();
        v.setPadding(2, 12, 2, 12);
        v.setImageResource(new StarResources().offNormalResource);
        return v;
    }

    private ImageView createHeart() {
        RelativeLayout parent = new RelativeLayout(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        parent.setLayoutParams(params);
        ImageView heart = createItem();
        // Starts with the off star image; the refreshStars call at the end of init replaces it
        // with the heart image.
        heart.setImageResource(new StarResources().offNormalResource);
        heart.setPadding(2, 12, 6, 12);
        heart.setId(R.id.rating_bar_heart);
        parent.addView(heart);
        // Kept in a field so setHeartCount can update it; the text starts empty.
        heartCountText = new TextView(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        heartCountText.setPadding(0, 0, 4, 0);
        heartCountText.setText("");
        heartCountText.setGravity(Gravity.CENTER);
        heartCountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        heartCountText.setTypeface(null, Typeface.BOLD);
        heartCountText.setTextColor(getResources().getColor(R.color.medium_text));
        heartCountText.setLayoutParams(layoutParams);
        parent.addView(heartCountText);
        addView(parent);
        return heart;
    }

    private ImageView createItem() {
        ImageView v = new ImageView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        v.setAdjustViewBounds(true);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setLayoutParams(params);
        return v;
    }

    /**
     * Positions out of range, such as -1, are caught and give null, which both animate methods
     * ignore.
     */
    private ImageView getImageView(int position) {
        ImageView view = null;
        try {
            view = mStarsViews[position];
        } catch (Exception e) {
        }
        return view;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {

        // Returning true still consumes the event, so nothing under the bar receives it.
        if (mOnlyForDisplay || !isEnabled()) { return true; }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();

                mIsTouchDown = true;

                float lastscore = mCurrentScore;
                // The score jumps straight to the touched item, which is enlarged and remembered
                // so UP, CANCEL or a later MOVE can shrink it again.
                mCurrentScore = getScoreForPosition(event.getX());

                animateStarPressed(getImageView(getImageForScore(mCurrentScore)));
                mLastStarId = getImageForScore(mCurrentScore);
                refreshStars();
                break;

            case MotionEvent.ACTION_UP:

                // The callback fires on every release, even when the score has not changed.
                if (onScoreChanged != null) {
                    onScoreChanged.scoreChanged(mCurrentScore);
                }

                animateStarRelease(getImageView(mLastStarId));

                mIsTouchDown = false;
                mLastStarId = -1;

                refreshStars();

                break;

            case MotionEvent.ACTION_CANCEL:

                // A parent took the gesture over: the pressed state ends without a score.
                animateStarRelease(getImageView(mLastStarId));

                mIsTouchDown = false;
                mLastStarId = -1;

                refreshStars();

                break;

            case MotionEvent.ACTION_MOVE:

                // After more than 50 px of sideways drag, parents are asked not to take the
                // gesture, so a scrolling container can no longer cancel it.
                if (Math.abs(event.getX() - mLastX) > 50d) {
                    requestDisallowInterceptTouchEvent(true);
                }

                lastscore = mCurrentScore;
                mCurrentScore = getScoreForPosition(event.getX());

                // Images and animations change only when the drag crosses into another score, not
                // on every move event.
                if (lastscore != mCurrentScore) {

                    animateStarRelease(getImageView(mLastStarId));

                    animateStarPressed(getImageView(getImageForScore(mCurrentScore)));

                    mLastStarId = getImageForScore(mCurrentScore);
                    refreshStars();
                }

                break;
        }

        return true;
    }


    /**
     * Scales the item to mHighlightResize, 1.3 times its size, over 100 ms; null is ignored.
     */
    private void animateStarPressed(ImageView star) {
        if (star != null) {
            ViewCompat.animate(star)
                    .scaleX(mHighlightResize)
                    .scaleY(mHighlightResize)
                    .setDuration(100)
                    .start();

        }
    }

    /**
     * Returns the item to its normal size over 100 ms; null is ignored.
     */
    private void animateStarRelease(ImageView star) {
        if (star != null) {
            ViewCompat.animate(star)
                    .scaleX(1)
                    .scaleY(1)
                    .setDuration(100)
                    .start();

        }
    }

    public float getRating() {
        return mCurrentScore;
    }

    public void setRating(float score) {
        // Rounds to a whole score, so 3.5 becomes 4 and 2.4 becomes 2; no callback fires for
        // scores set here.
        mCurrentScore = Math.round(score);
        refreshStars();
    }

    public void setScrollToSelect(boolean enabled) {
        // Stores the inverse: passing true lets touches change the score, and false makes the bar
        // display-only.
        this.mOnlyForDisplay = !enabled;
    }

    public interface IRatingBarCallbacks {
        void scoreChanged(float newScore);
    }

    /**
     * Field initializers run before the constructor body, so this is already 0 when init calls
     * refreshStars.
     */
    private int heartCount = 0;
    private TextView heartCountText;

    /**
     * Needs heartCountText, which init creates; the label shows the number as given, and
     * refreshStars turns the heart on only for a positive count.
     */
    public void setHeartCount(int heartCount) {
        this.heartCount = heartCount;
        heartCountText.setText(Integer.toString(heartCount));
        refreshStars();
    }
}
