/*
 * An ImageView whose height is computed from its measured width and a width-to-height ratio. The
 * ratio defaults to 1 and is clamped to the range 0.2 to 3.
 */
package de.alretra.ratemypicture2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.alretra.ratemypicture2.utils.MyLog;

public class AspectratioImageView extends ImageView {

    private float aspectRatio = 1f;

    public AspectratioImageView(Context context) {
        super(context);
    }

    public AspectratioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectratioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let regular ImageView measure itself, then set new height
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Height is the width divided by the ratio, rounded up. For example, width 300 with ratio
        // 1.5 gives 200, and width 100 with ratio 3 gives 33.3, which becomes 34.
        int height = (int) Math.ceil(width / aspectRatio);
        setMeasuredDimension(width, height);
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    /**
     * No re-layout is requested here. The new ratio takes effect on the next measure pass.
     */
    public void setAspectRatio(float ratio) {
        if (ratio < 0.2) {
            MyLog.d("Aspect ratio too small: " + ratio); // this should prevent extreme resizing
            ratio = 0.2f;
        }
        if (ratio > 3f) {
            MyLog.d("Aspect ratio too large: " + ratio);
            ratio = 3f;
        }
        aspectRatio = ratio;
    }
}
