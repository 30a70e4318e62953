/*
 * Draws one day cell of the calendar grid: a day-number text and a check image inflated from its
 * own layout. ViewCalendar's adapter calls setText with the day, setChecked to show or hide the
 * image, setGray to colour days outside the allowed range, and hiddenAll for the blank cells
 * before day 1. The adapter also stores the cell's midnight in date.
 */
package com.valbenia.minikeeper.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.valbenia.minikeeper.R;

import java.util.Calendar;
import java.util.Date;

public class ViewCalendarDay extends RelativeLayout {
    private ImageView imageView;
    private TextView textView;
    public Date date;
    public Calendar calendar;
    public ViewCalendarDay(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_calendar_day, this, true);

        imageView = findViewById(R.id.imageView);
        textView = findViewById(R.id.textView);
    }

    public void setChecked(boolean b) {

        if(b) {
            imageView.setVisibility(VISIBLE);
        } else {
            imageView.setVisibility(GONE);
        }
    }

    public void setGray(boolean b) {
        if(b) {
            textView.setTextColor(Color.GRAY);
        } else {
            textView.setTextColor(Color.BLACK);
        }
    }

    public void setText(int day_of_month) {
        textView.setText(String.valueOf(day_of_month));
    }

    /**
     * Hides only the children, so the cell still fills its grid slot and keeps the week columns
     * aligned.
     */
    public void hiddenAll() {
        textView.setVisibility(GONE);
        imageView.setVisibility(GONE);
    }
}
