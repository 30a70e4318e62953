/*
 * Draws the frame behind the bars: countRow horizontal guide lines, a bottom axis and a left axis.
 * setOrResetGrid stores the counts and requests a redraw. Nothing is drawn while either count is
 * zero or less.
 */
package com.valbenia.minikeeper.widget.histogram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ViewHistogramGrid extends View {

    public int colorXline;
    public int colorYline;
    public int colorContentLine;
    public int countBar;
    public int countRow;

    public ViewHistogramGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (countBar <= 0 || countRow <= 0) {
            return;
        }
        drawGridLine(canvas);
        drawLineX(canvas);
        drawLineY(canvas);
    }
    public void setOrResetGrid(int numberOfRow, int numberOfItem) {
        this.countBar = numberOfItem;
        this.countRow = numberOfRow;
        invalidate();
    }

    private void drawGridLine(Canvas canvas) {
        int colorLine = this.colorContentLine;
        Paint mPaint = new Paint();
        mPaint.setStrokeWidth(1);
        float width = getWidth();
        float height = getHeight();
        // Rows are height / (countRow + 0.5) tall and each line sits half a row down. With height
        // 550 and countRow 5 the lines fall at y = 50, 150, 250, 350 and 450, which matches the
        // bar scale, where y = 50 is rangeY * countRow.
        float rowHeight = height/(countRow+0.5f);
        for(int i=0;i<countRow;i++)
        {
            mPaint.setColor(colorLine);
            mPaint.setStrokeWidth(1f);
            canvas.drawLine(0f, i*rowHeight + rowHeight/2, width, i*rowHeight + rowHeight/2, mPaint);
        }
    }

    private void drawLineX(Canvas canvas) {
        int colorLine = this.colorYline;
        Paint mPaint = new Paint();
        mPaint.setStrokeWidth(2);
        float width = getWidth();
        float height = getHeight();
        mPaint.setColor(colorLine);
        // Drawn at height - 2, the same bottom edge where the bars stop.
        canvas.drawLine(0f, height-2, width, height-2, mPaint);
    }

    private void drawLineY(Canvas canvas) {
        int colorLine = this.colorXline;
        Paint mPaint = new Paint();
        mPaint.setStrokeWidth(2);
        float height = getHeight();
        mPaint.setColor(colorLine);
        canvas.drawLine(0f, 0, 0, height, mPaint);
    }



}
