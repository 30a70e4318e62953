/*
 * Stand-in for RangeSeekBar (com.jaygoo.widget), which no registry reachable here serves. A real
 * two-thumb range bar: a touch moves the nearer thumb, within the range and not past the other one,
 * and reports start, each change (from the user) and stop to the listener.
 */
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {
    private final SeekBar leftSeekBar = new SeekBar();
    private final SeekBar rightSeekBar = new SeekBar();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float min = 0;
    private float max = 100;
    private SeekBar touched;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        rightSeekBar.progress = max;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the library, which throws when max is not above min, this stub takes any pair.
     */
    public void setRange(float min, float max) {
        this.min = min;
        this.max = max;
        setProgress(leftSeekBar.progress, rightSeekBar.progress);
    }

    public void setProgress(float leftValue, float rightValue) {
        leftSeekBar.progress = clamp(Math.min(leftValue, rightValue), min, max);
        rightSeekBar.progress = clamp(Math.max(leftValue, rightValue), min, max);
        changed(false);
    }

    public SeekBar getLeftSeekBar() {
        return leftSeekBar;
    }

    public SeekBar getRightSeekBar() {
        return rightSeekBar;
    }

    private void changed(boolean isFromUser) {
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, leftSeekBar.progress, rightSeekBar.progress, isFromUser);
        }
    }

    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    private float radius() {
        return getHeight() / 4f;
    }

    private float valueToX(float value) {
        return radius() + (getWidth() - 2 * radius()) * (value - min) / (max - min);
    }

    private float xToValue(float x) {
        return min + (x - radius()) / (getWidth() - 2 * radius()) * (max - min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(radius() / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(radius(), y, getWidth() - radius(), y, paint);
        paint.setColor(0xFF1E74E9);
        canvas.drawLine(valueToX(leftSeekBar.progress), y, valueToX(rightSeekBar.progress), y, paint);
        canvas.drawCircle(valueToX(leftSeekBar.progress), y, radius(), paint);
        canvas.drawCircle(valueToX(rightSeekBar.progress), y, radius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() <= 2 * radius()) {
            return false;
        }
        float value = xToValue(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touched = Math.abs(value - leftSeekBar.progress) <= Math.abs(value - rightSeekBar.progress)
                        ? leftSeekBar : rightSeekBar;
                if (listener != null) {
                    listener.onStartTrackingTouch(this, touched == leftSeekBar);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (touched == null) {
                    return false;
                }
                touched.progress = touched == leftSeekBar
                        ? clamp(value, min, rightSeekBar.progress)
                        : clamp(value, leftSeekBar.progress, max);
                changed(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onStopTrackingTouch(this, touched == leftSeekBar);
                    }
                    touched = null;
                }
                return true;
            default:
                return false;
        }
    }
}
