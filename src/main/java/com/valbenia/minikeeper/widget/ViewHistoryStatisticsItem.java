/*
 * A labelled cell, inflated from its own layout, that holds three text views: a title, a value and
 * a unit. Each setter only replaces the text of its matching view, so ViewHistoryStatistics sets
 * the value and the unit in two separate calls.
 */
package com.valbenia.minikeeper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.minikeeper.R;

public class ViewHistoryStatisticsItem extends RelativeLayout {

    private TextView text_title;
    private TextView text_value;
    private TextView text_unit;

    public ViewHistoryStatisticsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_history_statistics_item, this, true);

        text_title = (TextView) findViewById(R.id.text_title);
        text_value = (TextView) findViewById(R.id.text_value);
        text_unit = (TextView) findViewById(R.id.text_unit);
    }
    public void setTextTitle(String str){
        text_title.setText(str);
    }
    public void setTextValue(String str){
        text_value.setText(str);
    }
    public void setTextUnit(String str){
        text_unit.setText(str);
    }
}
