/*
 * Turns raw touch events into swipe and vertical-scroll callbacks for subclasses to override.
 * onTouch hands every event to a GestureDetector whose inner listener does the work. A fling
 * counts as a swipe only when it is mostly horizontal, longer than the scaled paging touch slop
 * and faster than the minimum fling velocity. A right swipe must also start in the left fifth of
 * the screen. Vertical scroll movement is reported through onScrollY on each scroll callback.
 */
package de.alretra.ratemypicture2.utils;

import android.content.Context;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

public class OnSwipeTouchListener implements View.OnTouchListener {

    protected final GestureDetector gestureDetector;
    private Context context;
    /**
     * onDown returns this value, so onTouch returns it for the down event. That decides whether
     * the listener claims the gesture or leaves it to the view's own touch handling.
     */
    private boolean handleClicks = false;
    final ViewConfiguration vc;
    final int swipeMinDistance;
    final int swipeThresholdVelocity;
    private int screenWidth;

    public OnSwipeTouchListener(Context ctx, boolean handleClicks) {
        gestureDetector = new GestureDetector(ctx, new GestureListener());
        context = ctx;
        this.handleClicks = handleClicks;
        vc = ViewConfiguration.get(ctx);
        swipeMinDistance = vc.getScaledPagingTouchSlop();
        swipeThresholdVelocity = vc.getScaledMinimumFlingVelocity();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The screen width is read once here. It turns a fling's start x into a fraction of the
        // width.
        screenWidth = display.getWidth();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean eventResult = gestureDetector.onTouchEvent(motionEvent);
        return eventResult;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        float lastDistanceY;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // This is the total vertical travel since the gesture began. GestureDetector's
            // distanceY is last minus current, so negating it gives this step's movement with
            // downward as positive.
            float relDistanceY = e2.getY() - e1.getY();
            onScrollY(relDistanceY, -distanceY);
            lastDistanceY = relDistanceY;
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            lastDistanceY = 0;
            return handleClicks;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // A vertical-dominant fling is ignored here.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
                        if (diffX > 0) {
                            // For example, with a screen width of 1080, a start at x=200 gives
                            // 0.185 and fires onSwipeRight, while a start at x=300 gives 0.28 and
                            // is ignored.
                            if (e1.getX() / screenWidth > 0.2f) // only swipe right if the touch started near the left border
                                result = false;
                            else {
                                onSwipeRight();
                                result = true;
                            }
                        } else {
                            onSwipeLeft();
                            result = false;
                        }
                    }
                }
            } catch (Exception exception) {
                // Any exception during detection is printed and the fling is reported as
                // unhandled.
                exception.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Empty hooks; subclasses override the ones they need.
     */
    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    /**
     * relDistance is the total vertical travel from the touch start. distanceDelta is the movement
     * since the previous scroll event.
     */
    public void onScrollY(float relDistance, float distanceDelta) {
    }

    public GestureDetector getGestureDetector() {
        return this.gestureDetector;
    }

}
