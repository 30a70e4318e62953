/*
 * A custom bar that draws a ruler of ticks colored by zone, plus a marker for the latest value.
 * drawDATA turns a scale and a band into fractions of the width, stores them and invalidates.
 * onDraw multiplies those fractions by the current width, so the drawing follows size changes
 * without new data.
 */
package com.valbenia.minikeeper.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ViewRangeLine extends View {

    public ViewRangeLine(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int colorRangeColor = Color.parseColor("#0a13c0");
        int colorNormalColor = Color.parseColor("#27c424");
        int colorTopRangeColor = Color.parseColor("#ff9700");

        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        float fWidth = getWidth();
        float fHeight = getHeight();

        float fRallWidth1 = fWidth * percentLeft;
        float fRallWidth2 = fWidth * percentRight;
        float fRallWidth3 = fWidth * percentMiddle;
        // Nothing is drawn until drawDATA supplies some positive width, because all fractions
        // start at zero.
        if(fRallWidth1 > 0 || fRallWidth3 > 0 || fRallWidth2 > 0){
            // Ticks are spaced a sixth of the height apart. At 60 px tall that gives ticks 10 px
            // apart with a 2.5 px stroke; every fourth tick is full height and the rest are 20 px
            // shorter, centered on the midline.
            float fSubWidth = fHeight/6f;
            float fStrokeWidth = fSubWidth/4f;
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(fStrokeWidth);

            canvas.drawLine(0, fHeight / 2, fWidth, fHeight / 2, paint);

            for(int i = 0; i < fWidth / fSubWidth; i++) {

                float startX = (float) i * fSubWidth;
                float h = fHeight;
                if (i % 4 != 0) {
                    h = fHeight - fSubWidth * 2;
                }
                float startY = (fHeight - h) / 2;
                float stopX = startX;
                float stopY = startY + h;

                // A tick takes the first color if it lies left of the first boundary and the
                // second up to and including the end of the middle band. Past that it takes the
                // third.
                if (startX < fRallWidth1) {
                    paint.setColor(colorRangeColor);
                } else if (startX >= fRallWidth1 && startX <= fRallWidth1 + fRallWidth3) {
                    paint.setColor(colorNormalColor);
                } else {
                    paint.setColor(colorTopRangeColor);
                }

                paint.setStrokeWidth(fStrokeWidth);
                canvas.drawLine(startX, startY, stopX, stopY, paint);
            }

            paint.setColor(Color.parseColor("#ff7300"));
            paint.setStrokeWidth(fStrokeWidth * 2);
            canvas.drawLine(fWidth * valueChecked, 0, fWidth * valueChecked, fHeight, paint);
        }
    }

    private float percentLeft;
    private float percentRight;
    private float percentMiddle;
    private float valueChecked;

    /**
     * With top 0, lower 100, toprange 20, lowerrange 80 and lastvalue 50, the fractions are 0.2,
     * 0.2 and 0.6, and the marker sits at half the width. top and lower must differ, or the
     * divisor is zero.
     */
    public void drawDATA(float top, float  lower, float toprange, float lowerrange, float lastvalue){

        float dAllRange = lower - top;

        percentLeft = (toprange - top)/dAllRange;
        percentRight = (lower - lowerrange)/dAllRange;
        percentMiddle = (lowerrange - toprange)/dAllRange;
        valueChecked = (lastvalue - top)/dAllRange;

        invalidate();
    }
}
