/*
 * A three-cell summary view that shows the average, maximum and minimum of a list of readings,
 * each with its unit. setDataList takes raw integer values in hundredths and adds a fixed offset
 * to each. It then scales them to units and formats them into the left, center and right items,
 * whose titles the constructor loads from string resources.
 */
package com.valbenia.minikeeper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.bean.HistoryValueBean;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ViewHistoryStatistics extends RelativeLayout {

    public ViewHistoryStatisticsItem ItemLeft;
    public ViewHistoryStatisticsItem ItemCenter;
    public ViewHistoryStatisticsItem ItemRight;

    public ViewHistoryStatistics(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_history_statistics, this, true);

        ItemLeft = (ViewHistoryStatisticsItem) findViewById(R.id.ItemLeft);
        ItemCenter = (ViewHistoryStatisticsItem) findViewById(R.id.ItemCenter);
        ItemRight = (ViewHistoryStatisticsItem) findViewById(R.id.ItemRight);
        ItemLeft.setTextTitle(context.getString(R.string.history_stat_avg));
        ItemCenter.setTextTitle(context.getString(R.string.history_stat_max));
        ItemRight.setTextTitle(context.getString(R.string.history_stat_min));

    }
    /**
     * data must not be empty, since Collections.min and max throw on an empty collection. Example:
     * values 2150 and 2250 with offset 0 give a sum of 4400, an average of 22.00, a maximum of
     * 22.50 and a minimum of 21.50.
     */
    public void setDataList(String unit, int offset, List<HistoryValueBean> data){

        HistoryValueBean beanMin = Collections.min(data,
                (o1, o2) -> o1.getValue() - o2.getValue());

        HistoryValueBean beanMax = Collections.max(data,
                (obj1, obj2) -> obj1.getValue() - obj2.getValue());

        long lSum = 0;
        for(HistoryValueBean bean:data){
            lSum += (long)(bean.getValue() + offset);
        }
        double dAVG = lSum / 100.0 / data.size();
        double dMAX = (beanMax.getValue() + offset) / 100.0;
        double dMIN = (beanMin.getValue() + offset) / 100.0;

        // For this one unit string, each result is mapped by x*1.8+32, Celsius to Fahrenheit, so
        // 22.00 becomes 71.60.
        if(unit.equals("\u2109")){
            dAVG = dAVG * 1.8 + 32.0;
            dMAX = dMAX * 1.8 + 32.0;
            dMIN = dMIN * 1.8 + 32.0;
        }

        // Locale.ENGLISH keeps a dot as the decimal separator, whatever the device locale.
        ItemLeft.setTextValue(String.format(Locale.ENGLISH,"%.2f", dAVG));
        ItemLeft.setTextUnit(unit);
        ItemCenter.setTextValue(String.format(Locale.ENGLISH,"%.2f", dMAX));
        ItemCenter.setTextUnit(unit);
        ItemRight.setTextValue(String.format(Locale.ENGLISH,"%.2f", dMIN));
        ItemRight.setTextUnit(unit);
    }
}
