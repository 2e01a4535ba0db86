/*
 * Draws a bar chart of integer values inside the view's padding, with a baseline underneath. Each
 * bar's height is proportional to the largest value. onSizeChanged caches the padded bounds and
 * onDraw uses them. The view starts with ten sample values until setData supplies real ones.
 * setData keeps the given list itself, and each setter redraws.
 */
package de.alretra.ratemypicture2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class BarGraph extends View {

    private Paint mBarPaint;
    private Paint mGridPaint;
    private int mLeft;
    private int mTop;
    private int mRight;
    private int mBottom;

    private List<Integer> mData = new ArrayList<>();

    {
        mData.add(1);
        mData.add(2);
        mData.add(4);
        mData.add(3);
        mData.add(5);
        mData.add(1);
        mData.add(3);
        mData.add(2);
        mData.add(4);
        mData.add(3);
    }

    public BarGraph(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void init() {
        mBarPaint = new Paint();
        mBarPaint.setColor(Color.parseColor("#3374bd"));
        mBarPaint.setStyle(Paint.Style.FILL);

        mGridPaint = new Paint();
        mGridPaint.setColor(Color.parseColor("#666666"));
        mGridPaint.setStrokeWidth(2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // These bounds are set only here, so drawing uses the padding in effect at the last size
        // change.
        mLeft = this.getPaddingLeft();
        mRight = w - this.getPaddingRight();
        mTop = this.getPaddingTop();
        mBottom = h - this.getPaddingBottom();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas c) {
        // The plot area is inset 2 px on each side and 4 px at the bottom, inside the padded
        // bounds.
        int graphLeft = mLeft + 2;
        int graphRight = mRight - 2;
        int graphTop = mTop + 2;
        int graphBottom = mBottom - 4;

        if (mData.size() > 0) {
            // the available width is split evenly among all data points
            float step = (float) (graphRight - graphLeft) / mData.size();
            int i;
            float max = 0;
            for (i = 0; i < mData.size(); ++i) {
                if (mData.get(i) > max) {
                    max = mData.get(i);
                }
            }
            // When no value is above zero, no bars are drawn, but the baseline still is.
            if (max > 0) {
                for (i = 0; i < mData.size(); ++i) {
                    // Each bar fills 10% to 90% of its slot. For example, with a 200 px plot width
                    // and 10 values, step is 20 and bar 0 spans x+2 to x+18. A value of 3 with a
                    // max of 5 and a 100 px plot height draws 60 px tall.
                    c.drawRect(graphLeft + (i + 0.1f) * step,
                            graphBottom - ((mData.get(i) / max * (graphBottom - graphTop))),
                            graphLeft + (i + 0.9f) * step,
                            graphBottom,
                            mBarPaint);
                }
            }
        }

        c.drawLine(graphLeft, graphBottom, graphRight, graphBottom, mGridPaint);

        super.onDraw(c);
    }

    public void setData(List<Integer> data) {
        mData = data;
        this.invalidate();
    }

    public void setGridColor(int color) {
        mGridPaint.setColor(color);
        this.invalidate();
    }

    /**
     * Sets the fill colour of the bars.
     */
    public void setLightColor(int color) {
        mBarPaint.setColor(color);
        this.invalidate();
    }
}
