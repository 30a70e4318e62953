/*
 * Draws the histogram bars as filled rectangles, one for each entry of the counts passed to
 * setOrResetBar. Heights are scaled so that rangeY * countRow reaches half a row below the top,
 * matching the grid drawn beneath. Nothing is drawn until setOrResetBar supplies a non-empty list.
 * A non-null selectedBarIndex adds a translucent highlight behind that bar's slot.
 */
package com.valbenia.minikeeper.widget.histogram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class ViewHistogramBar extends View {
    /**
     * Index of the bar to highlight, or null for none; the owning histogram sets it before calling
     * setOrResetBar.
     */
    public Integer selectedBarIndex;
    public int colorContentBar;
    public float sizeBar;
    private ArrayList<Integer> allCount;
    public int countRow;
    private Integer rangeY;

    public ViewHistogramBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (allCount == null || allCount.size() == 0) {
            return;
        }

        float height = getHeight();
        float width = getWidth();
        float horizontalPadding = 2;


        Paint mPaint = new Paint();
        mPaint.setStrokeWidth(1);
        mPaint.setColor(colorContentBar);
        float singleBarWidth = width / allCount.size();
        float barWidth = singleBarWidth * sizeBar;

        for (int i = 0, len = allCount.size(); i < len; i++) {
            Integer count = allCount.get(i);
            // Pixels per count are height / (rangeY * (countRow + 0.5)). Example: height 550,
            // rangeY 5 and countRow 5 give 20 px, so a count of 10 is 200 px tall and the top
            // value 25 reaches y = 50.
            float rectHeight = (height / (rangeY * (countRow + 0.5f))) * count;

            if (selectedBarIndex != null && i == selectedBarIndex.intValue()) {
                // Translucent highlight behind the selected bar.
                mPaint.setColor(Color.parseColor("#000000"));
                mPaint.setAlpha(25);

                float leftX = i * singleBarWidth + horizontalPadding;
                float topY = 0;
                float rightX = leftX + singleBarWidth - horizontalPadding;
                float bottomY = height - 2;
                canvas.drawRect(leftX, topY, rightX, bottomY, mPaint);
            }


            // Reset here because the highlight left the paint black at alpha 25.
            mPaint.setColor(colorContentBar);
            mPaint.setAlpha(255);

            // The bar is centered in its slot.
            float leftX = 0 + i * singleBarWidth + (1 - sizeBar) / 2 * singleBarWidth;
            float topY = height - rectHeight;
            float rightX = 0 + i * singleBarWidth + (1 - sizeBar) / 2 * singleBarWidth + barWidth;
            float bottomY = height - 2;//There  is a line.
            canvas.drawRect(leftX, topY, rightX, bottomY, mPaint);
        }

    }


    public void setOrResetBar(ArrayList<Integer> allCount, Integer numberOfRow, Integer rangeTopY) {
        this.allCount = allCount;
        this.countRow = numberOfRow;
        this.rangeY = rangeTopY;
        invalidate();
    }
}
