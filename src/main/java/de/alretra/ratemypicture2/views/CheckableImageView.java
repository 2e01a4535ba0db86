/*
 * Adds a checked flag to an ImageView: setChecked and toggle change the flag, refresh the drawable
 * state so that state_checked reaches state-list drawables, and redraw. While the view is checked,
 * onDraw paints a translucent fill and a frame over the image, both in one colour set up in the
 * constructor.
 */
package de.alretra.ratemypicture2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import de.alretra.ratemypicture2.R;

/**
 * Image view with a checked state, drawn as a tinted overlay with a frame in the app colour.
 */
public class CheckableImageView extends ImageView implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked;
    private final Paint framePaint = new Paint();
    private final Paint overlayPaint = new Paint();

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int color = getResources().getColor(R.color.rmp_color);
        framePaint.setColor(color);
        framePaint.setStyle(Paint.Style.STROKE);
        // The stroke is 4 dp in pixels, for example 6 px at density 1.5.
        framePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        overlayPaint.setColor(color);
        // Alpha 80 of 255 leaves the fill at about 31% opacity, so the image still shows through.
        overlayPaint.setAlpha(80);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
            invalidate();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // The one extra slot asked for here is where mergeDrawableStates puts state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (checked) {
            // A stroke is centred on its rectangle, so an inset of half its width keeps the whole
            // frame inside the view: a 6 px stroke is drawn 3 px in from each edge.
            float inset = framePaint.getStrokeWidth() / 2;
            canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, framePaint);
        }
    }
}
