/*
 * Builds a histogram of the readings that fall in a date range. setOrResetDataAndRender filters
 * and converts the raw values, and analyzeData sorts them into countBar equal-width bins. The
 * remaining steps fill the Y and X labels and hand the bin counts to the bar and touch child views
 * from the inflated layout. The bins, minimum, interval and Y step set by analyzeData are shared
 * state that every later step reads, so analyzeData must run first. The grid child is configured
 * once in the constructor, while the labels, bars and touch overlay are refreshed on each render,
 * and a bar tap comes back through onTouchOneBarAtIndex to redraw with a highlight.
 */
package com.valbenia.minikeeper.widget.histogram;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.bean.DateRange;
import com.valbenia.minikeeper.bean.HistoryValueBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewHistogram extends RelativeLayout implements ViewHistogramTouch.TouchOneBarListener {

    /**
     * These settings are read at different times: the grid gets the three line colors, countRow
     * and countBar only in the constructor, colorTextY is read only when the Y labels are first
     * built, and colorTextX, colorContentBar and sizeBar are read on every render.
     */
    public int colorXline = Color.parseColor("#333333");
    public int colorYline = Color.parseColor("#333333");
    public int colorContentLine = Color.parseColor("#CCCCCC");
    public int colorContentBar = Color.parseColor("#1E74E9");
    public int colorTextY = Color.parseColor("#333333");
    public int colorTextX = Color.parseColor("#333333");
    public int countBar = 9;
    /**
     * Fraction of each bar slot that the bar fills; ViewHistogramBar centers the bar in its slot.
     */
    public float sizeBar = 0.5f;
    public int countRow = 5;
    public boolean smallNumberOnLeft = true;

    /**
     * Converted readings inside the current date range, cleared and refilled on each render.
     */
    private List<Float> doubleNumberList = new ArrayList<>();

    /**
     * First and second rows of X labels, one per bar, holding each bin's lower and upper bound.
     */
    ArrayList<TextView> arrayLabelX_1;
    ArrayList<TextView> arrayLabelX_2;

    ArrayList<TextView> arrayLabelY;

    private float minValue;
    private float maxValue;

    /**
     * Width of one bin in converted units, (maxValue - minValue) / countBar; analyzeData widens an
     * empty range so this is never zero.
     */
    private float barInterval;
    /**
     * Readings per bin, with countBar entries; the same list is passed to both the bar view and
     * the touch view.
     */
    private ArrayList<Integer> allCount;
    private int maxCount;
    /**
     * Count step between Y labels; the top label shows rangeY * countRow.
     */
    private Integer rangeY;
    private Context context;


    public ViewHistogram(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater factory = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        factory.inflate(R.layout.view_histogram, this, true);
        this.context = context;
        ViewHistogramGrid view_grid = (ViewHistogramGrid) findViewById(R.id.view_grid);
        // The grid gets its colors and counts only here, before any data arrives, so it keeps the
        // field values in place at construction.
        view_grid.colorContentLine = colorContentLine;
        view_grid.colorXline = colorXline;
        view_grid.colorYline = colorYline;
        view_grid.setOrResetGrid(countRow, countBar);
    }

    public void setOrResetDataAndRender(String unit, DateRange dateRange, int offsetValue, List<HistoryValueBean> data) {
        this.doubleNumberList.clear();
        for (int i = 0; i < data.size(); i++) {
            // The range is half-open: a reading exactly at dateBegin is kept, and one exactly at
            // dateEnd is dropped.
            if (data.get(i).getDateline() >= dateRange.dateBegin.getTime() && data.get(i).getDateline() < dateRange.dateEnd.getTime()) {
                // Raw values are scaled by 100; convert to Fahrenheit if requested.
                if (unit.equals("F")) {
                    // Example: raw 2150 with offset 50 gives 22.00, or 71.60 when unit is F;
                    // offsetValue is added before dividing, so it is in raw hundredths.
                    this.doubleNumberList.add(((data.get(i).getValue() + offsetValue) / 100.0f) * 1.8f + 32);
                } else {
                    this.doubleNumberList.add((data.get(i).getValue() + offsetValue) / 100.0f);
                }
            }
        }
        // The order matters: labels, bars and the touch view all read the bins, range and interval
        // set by analyzeData.
        analyzeData();
        setOrResetYsizeAndLabel();
        setOrResetXLabel();
        setOrResetBar();
        setOrResetTouchView();
    }

    private void analyzeData() {
        // A range with no readings gives empty bars from 0.
        minValue = this.doubleNumberList.isEmpty() ? 0 : Collections.min(this.doubleNumberList);
        maxValue = this.doubleNumberList.isEmpty() ? 0 : Collections.max(this.doubleNumberList);
        // Example: with no readings both values are 0, so maxValue becomes 9 (countBar) and
        // barInterval is 1.
        if (minValue == maxValue) {
            // All values are equal: widen the range so the interval is not zero.
            maxValue += countBar;
        }
        barInterval = (maxValue - minValue) / countBar;
        allCount = new ArrayList<>();
        for (int i = 0; i < countBar; i++) {
            allCount.add(0);
        }
        for (int i = 0; i < this.doubleNumberList.size(); i++) {
            // Example: with min 20, max 29 and interval 1, a reading of 22.5 lands in bin
            // floor(2.5) = 2, and 29 gives index 9, which the next check clamps.
            int index = (int) Math.floor((this.doubleNumberList.get(i) - minValue) / barInterval);
            if (index >= countBar) {
                // The maximum value belongs to the last bar.
                index = countBar - 1;
            }
            Integer count = allCount.get(index);
            if (count == null) {
                count = 1;
            } else {
                count = count + 1;
            }
            allCount.set(index, count);
        }
        // This is at least 0, because allCount holds countBar zeros even with no readings; the Y
        // axis is sized from it.
        maxCount = Collections.max(allCount);
    }

    private void setOrResetYsizeAndLabel() {
        // The countRow + 1 Y labels are created once and reused, and later renders only change
        // their text.
        if (arrayLabelY == null) {
            arrayLabelY = new ArrayList<>();
            LinearLayout layout_label_y = (LinearLayout) findViewById(R.id.layout_label_y);
            // Height 0 with weight 1 gives every label an equal share of the column; all of them
            // share this one params object.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);

            for (int i = 0; i <= countRow; i++) {
                TextView contentText = new TextView(context);
                contentText.setVisibility(View.VISIBLE);
                contentText.setGravity(Gravity.CENTER);
                contentText.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
                contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                contentText.setTextColor(colorTextY);
                contentText.setLayoutParams(params);
                layout_label_y.addView(contentText);
                arrayLabelY.add(contentText);
            }
        }

        // Pick the smallest step whose rows cover the highest bar.
        Integer[] rangeList = {1, 5, 10, 25, 30, 40, 50, 60, 80, 1 * 100, 1 * 100 + 50, 2 * 100, 2 * 100 + 50, 5 * 100, 10 * 100, 20 * 100, 30 * 100, 40 * 100, 50 * 100, 60 * 100, 10 * 1000, 20 * 1000, 50 * 1000};
        // Example: maxCount 12 with countRow 5 skips step 1 (5 is not above 12) and stops at 5 (25
        // > 12). Because the test is strict, maxCount 5 also gets step 5.
        for (int i = 0; i < rangeList.length; i++) {
            if (rangeList[i] * countRow > maxCount) {
                rangeY = rangeList[i];
                break;
            }
        }
        for (int i = 0; i < arrayLabelY.size(); i++) {
            // Labels run top to bottom from rangeY * countRow down to 0; with rangeY 5 and
            // countRow 5 they read 25, 20, 15, 10, 5, 0.
            arrayLabelY.get(i).setText(String.valueOf((rangeY * countRow - rangeY * i)));
        }
    }


    private void setOrResetXLabel() {
        // Unlike the Y labels, both X rows are removed and rebuilt on every render, so a changed
        // countBar or colorTextX takes effect.
        if (arrayLabelX_1 != null) {
            LinearLayout layout_label_x = (LinearLayout) findViewById(R.id.layout_label_x_1);
            layout_label_x.removeAllViews();
            arrayLabelX_1 = null;
        }
        if (arrayLabelX_2 != null) {
            LinearLayout layout_label_x = (LinearLayout) findViewById(R.id.layout_label_x_2);
            layout_label_x.removeAllViews();
            arrayLabelX_2 = null;
        }


        // Width 0 with weight 1 splits each row into countBar equal columns, one per bar.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        if (arrayLabelX_1 == null) {
            arrayLabelX_1 = new ArrayList<>();
            LinearLayout layout_label_x = (LinearLayout) findViewById(R.id.layout_label_x_1);
            for (int i = 0; i < countBar; i++) {
                TextView contentText = new TextView(context);
                contentText.setVisibility(View.VISIBLE);
                contentText.setGravity(Gravity.CENTER);
                contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                contentText.setTextColor(colorTextX);
                layout_label_x.addView(contentText);
                arrayLabelX_1.add(contentText);
                contentText.setLayoutParams(params);
            }
        }
        if (arrayLabelX_2 == null) {
            arrayLabelX_2 = new ArrayList<>();
            LinearLayout layout_label_x = (LinearLayout) findViewById(R.id.layout_label_x_2);
            for (int i = 0; i < countBar; i++) {
                TextView contentText = new TextView(context);
                contentText.setVisibility(View.VISIBLE);
                contentText.setGravity(Gravity.CENTER);
                contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                contentText.setTextColor(colorTextX);
                layout_label_x.addView(contentText);
                arrayLabelX_2.add(contentText);
                contentText.setLayoutParams(params);
            }
        }

        // Each bar shows its lower bound on the first row and its upper bound on the second.
        for (int i = 0; i < arrayLabelX_1.size(); i++) {
            // Example: minValue 20 and barInterval 1 label bar 2 as 22.00 over 23.00.
            float lowerBound = minValue + barInterval * i;
            arrayLabelX_1.get(i).setText(String.format("%.2f", lowerBound));
            arrayLabelX_2.get(i).setText(String.format("%.2f", lowerBound + barInterval));
        }

    }

    private void setOrResetBar() {
        ViewHistogramBar view_bar = (ViewHistogramBar) findViewById(R.id.view_bar);
        // Clearing the selection stops a highlight from an earlier tap from showing on the new
        // data.
        view_bar.selectedBarIndex = null;
        view_bar.colorContentBar = colorContentBar;
        view_bar.sizeBar = sizeBar;
        view_bar.setOrResetBar(allCount, countRow, rangeY);
    }

    private void setOrResetTouchView() {
        ViewHistogramTouch view_touch = (ViewHistogramTouch) findViewById(R.id.view_touch);
        view_touch.touchOneBarListener = this;
        // The touch overlay gets the same bins, minimum and interval, so its popup shows the
        // ranges and counts that the labels and bars use.
        view_touch.setOrResetTouchConfig(allCount, minValue, barInterval, countRow, rangeY);
    }

    @Override
    public void onTouchOneBarAtIndex(int selectedIndex) {
        ViewHistogramBar view_bar = (ViewHistogramBar) findViewById(R.id.view_bar);
        view_bar.selectedBarIndex = selectedIndex;
        view_bar.setOrResetBar(allCount, countRow, rangeY);
    }


}
