/*
 * A three-slot day/week/month selector with a sliding highlight. Each action method gives its own
 * label the accent color and the other two the dark primary color, then tells the listener if one
 * is set, then slides the highlight to its slot. Day is index 2, the rightmost slot; week is 1 and
 * month is 0. The slide is posted to the main thread and retried every 300 ms while the width is
 * still zero, and detaching drops any pending retry.
 */
package com.valbenia.minikeeper.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.minikeeper.R;

public class ViewTimeRangeSelection extends RelativeLayout {

    /**
     * Main-looper handler used for both the first post and the delayed retries, so clearing its
     * callbacks cancels them all.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public View btn_day;
    public View btn_week;
    public View btn_month;
    public TextView text_day;
    public TextView text_week;
    public TextView text_month;
    public RelativeLayout viewSlider;

    /**
     * These callbacks fire from the action methods. Those run on taps, and code can also call them
     * directly to select a slot.
     */
    public interface ViewTimeRangeSelectionListener{
        void onBtnDayClick();
        void onBtnWeekClick();
        void onBtnMonthClick();
    }

    private ViewTimeRangeSelectionListener listener;

    public void setViewTimeRangeSelectionListener(ViewTimeRangeSelectionListener listener) {
        this.listener = listener;
    }
    public ViewTimeRangeSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_time_range_selection, this, true);

        viewSlider = (RelativeLayout)findViewById(R.id.slider);
        viewSlider.setVisibility(View.GONE);

        btn_day = findViewById(R.id.btn_day);
        btn_week = findViewById(R.id.btn_week);
        btn_month = findViewById(R.id.btn_month);
        text_day = (TextView)findViewById(R.id.text_day);
        text_week = (TextView)findViewById(R.id.text_week);
        text_month = (TextView)findViewById(R.id.text_month);

        initDATA();

        // Puts the highlight on the day slot at start, without calling the listener or recoloring
        // the labels.
        actionSlider(2);
    }
    private void initDATA(){
        // The day tap target is the btn_day view, while week and month taps are taken on their
        // text views; btn_week and btn_month get no listener here.
        btn_day.setOnClickListener(view -> {
            actionBtnDay();
        });
        text_week.setOnClickListener(view -> {
            actionBtnWeek();
        });
        text_month.setOnClickListener(view -> {
            actionBtnMonth();
        });
    }
    public void actionBtnDay(){
        text_day.setTextColor(getResources().getColor(R.color.colorAccent));
        text_week.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        text_month.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

        if(listener != null){
            listener.onBtnDayClick();
        }

        actionSlider(2);
    }
    public void actionBtnWeek(){
        text_day.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        text_week.setTextColor(getResources().getColor(R.color.colorAccent));
        text_month.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

        if(listener != null){
            listener.onBtnWeekClick();
        }

        actionSlider(1);
    }
    public void actionBtnMonth(){
        text_day.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        text_week.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        text_month.setTextColor(getResources().getColor(R.color.colorAccent));

        if(listener != null){
            listener.onBtnMonthClick();
        }

        actionSlider(0);
    }
    //宽度为0时，300ms后重试
    private void actionSlider(int nIndex){
        mHandler.post(() -> {
            if(getWidth() != 0) {
                // The slider is looked up again and made visible only here, so it stays hidden
                // until the first attempt that sees a nonzero width.
                viewSlider = (RelativeLayout)findViewById(R.id.slider);
                viewSlider.setVisibility(View.VISIBLE);
                LayoutParams lp = (LayoutParams) viewSlider.getLayoutParams();
                // Centers the slider in slot nIndex. With width 300, a 60 px slider and nIndex 2:
                // 100*3 - 50 - 30 = 220, so the slider spans 220 to 280 around the slot center at
                // 250. Integer division drops any remainders.
                int nTransiantionX = getWidth()/3 *(1+nIndex) - (getWidth()/3)/2 - lp.width/2;
                ObjectAnimator animatorTo = ObjectAnimator.ofFloat(viewSlider,"translationX",nTransiantionX);
                animatorTo.setDuration(300);
                animatorTo.start();
            }
            else{
                mHandler.postDelayed(() -> {
                    actionSlider(nIndex);
                }, 300);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A retry still waiting for a width ends with the view.
        mHandler.removeCallbacksAndMessages(null);
    }
}
