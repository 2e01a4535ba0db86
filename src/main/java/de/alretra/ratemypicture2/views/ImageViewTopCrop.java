package de.alretra.ratemypicture2.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image View scaling its drawable to the view's width and anchoring it at the top.
 */
public class ImageViewTopCrop extends ImageView {

    public ImageViewTopCrop(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.MATRIX); // call ImageView's scaleType to matrix
    }

    public ImageViewTopCrop(Context context, AttributeSet attrs) {
        super(context, attrs);

        setScaleType(ImageView.ScaleType.MATRIX); // call ImageView's scaleType to matrix
    }

    public ImageViewTopCrop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setScaleType(ImageView.ScaleType.MATRIX); // call ImageView's scaleType to matrix
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = false;
        // Without a drawable there is no intrinsic width to scale by, so only the frame is set.
        if (getDrawable() == null) {
            changed = super.setFrame(l, t, r, b);
        } else {
            Matrix matrix = getImageMatrix();
            // Maps the drawable's intrinsic width onto the view width and uses the same factor for
            // height, e.g. 540 px image in a 1080 px view gives 2.0, so a 300 px tall image
            // becomes 600 px.
            float scaleFactor = (float) (r - l) / (float) getDrawable().getIntrinsicWidth();
            // Pivot (0, 0) keeps the top edge fixed, so any excess height is cut off at the
            // bottom.
            matrix.setScale(scaleFactor, scaleFactor, 0, 0); // scale around the top left corner
            setImageMatrix(matrix);
            changed = super.setFrame(l, t, r, b);
        }
        return changed;
    }
}
