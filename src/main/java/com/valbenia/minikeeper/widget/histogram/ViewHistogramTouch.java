/*
 * Turns a finger lift over the chart into a bar selection. The x position picks a slot, and the
 * floating label from the inflated layout is placed over that bar and filled with the bin's range
 * and count. The listener is then told the index. setOrResetTouchConfig must have supplied the
 * bins, and touchOneBarListener must be set, before any lift arrives, because onTouchEvent reads
 * both directly. Each new configuration hides a label left over from older data.
 */
package com.valbenia.minikeeper.widget.histogram;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.minikeeper.R;

import java.util.ArrayList;

public class ViewHistogramTouch extends RelativeLayout {
    public TouchOneBarListener touchOneBarListener;
    private ArrayList<Integer> allCount;
    private float minValue;
    private float barInterval;
    private View view_label;
    private int countRow;
    private Integer rangeY;


    public ViewHistogramTouch(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater factory = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        factory.inflate(R.layout.view_histogram_touch, this, true);

        view_label = findViewById(R.id.view_float_label);
        view_label.setVisibility(GONE);
    }


    public void setOrResetTouchConfig(ArrayList<Integer> allCount, float minValue, float barInterval, int countRow, int rangeY) {
        this.allCount = allCount;
        this.minValue = minValue;
        this.barInterval = barInterval;
        this.countRow = countRow;
        this.rangeY = rangeY;
        // Hidden because its text and position refer to the previous bins.
        view_label.setVisibility(GONE);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                float height = getHeight();
                float width = getWidth();
                float x = event.getX();
                // Example: width 900 with 9 bins gives 100 px slots, so x = 250 selects index 2. A
                // lift outside the view gives an index past either end, which the checks below
                // clamp.
                int index = (int) Math.floor((x / (width / allCount.size())));

                if (index >= allCount.size())
                    index = allCount.size() - 1;
                if (index < 0)
                    index = 0;

                float start = minValue + barInterval * index;
                float end = minValue + barInterval * index + barInterval;
                RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) view_label.getLayoutParams();
                Integer count = allCount.get(index);
                // Uses the same scale as ViewHistogramBar, so rectHeight is the touched bar's
                // drawn height.
                float rectHeight = (height / (rangeY * (countRow + 0.5f))) * count;


                // Center the label over the touched bar, kept inside the view.
                float marginLeft = width / allCount.size() / 2 + (width / allCount.size() * index) - (contentParams.width / 2f);
                // Example: width 900, 9 bins, index 3 and an 80 px label give 50 + 300 - 40 = 310.
                // The top margin puts the label at the bar's top edge, shifted down by half the
                // label's height.
                float marginTop = height - rectHeight + view_label.getLayoutParams().height / 2;

                if (marginLeft < 0) {
                    marginLeft = 0;
                }
                if (marginLeft > width - view_label.getLayoutParams().width) {
                    marginLeft = width - view_label.getLayoutParams().width;
                }
                if (marginTop < 0) {
                    marginTop = 0;
                }
                if (marginTop > height - view_label.getLayoutParams().height) {
                    marginTop = height - view_label.getLayoutParams().height;
                }

                contentParams.leftMargin = (int) marginLeft;
                contentParams.topMargin = (int) marginTop;

                TextView textView1 = ((TextView) findViewById(R.id.text_line_1));
                TextView textView2 = ((TextView) findViewById(R.id.text_line_2));
                // The first line shows the bin range, such as 22.00~23.00, and the second line
                // shows the count.
                textView1.setText(String.format("%.2f", start) + "~" + String.format("%.2f", end));
                textView2.setText(allCount.get(index).toString());


                view_label.setVisibility(VISIBLE);


                touchOneBarListener.onTouchOneBarAtIndex(index);
                break;
            default:
                // Consume the rest of the gesture so the final ACTION_UP arrives.
                return true;
        }
        // An ACTION_UP falls through to the default handling after updating the label and
        // listener.
        return super.onTouchEvent(event);
    }

    public interface TouchOneBarListener {
        public void onTouchOneBarAtIndex(int selectedIndex);
    }

}
