/*
 * A compound view that keeps an anchor day and a range type (day, week, month or year) and turns
 * them into half-open DateRange values: the range holding that day, and the ranges just after and
 * just before it. The anchor is stored cut to local midnight. Every range method reads the anchor
 * together with the type, so both must be set before any range is asked for.
 * setTextByDatelineRangeType writes the current range into the label, in a format chosen by the
 * type. The label and arrow views are public, and this class registers no listeners on them.
 */
package com.valbenia.minikeeper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.bean.DateRange;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ViewHistoryCalendarSwitch extends RelativeLayout {

    /**
     * The four type codes are only ever compared for equality. Any other value makes the range
     * methods fall back to the day behaviour and leaves the label text untouched.
     */
    public static final int DATELINE_RANGE_TYPE_DAY = 1001;
    public static final int DATELINE_RANGE_TYPE_WEEK = 1007;
    public static final int DATELINE_RANGE_TYPE_MONTH = 1031;
    public static final int DATELINE_RANGE_TYPE_YEAR = 10365;
    private int datelineRangeType;
    /**
     * Anchor instant at local midnight with zero milliseconds. The month and year branches rely on
     * those zero milliseconds, because Calendar.set with year, month, day, hour, minute and second
     * keeps the old millisecond field.
     */
    private java.util.Date currentDateZero;

    public View lay_out_text;
    public TextView view_text_select;
    public View btn_arrow_left;
    public View btn_arrow_right;

    public ViewHistoryCalendarSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_history_calendar_switch, this, true);

        lay_out_text = findViewById(R.id.lay_out_text);

        view_text_select = (TextView)findViewById(R.id.text_select);

        btn_arrow_left =  findViewById(R.id.btn_arrow_left);
        btn_arrow_right =  findViewById(R.id.btn_arrow_right);

        // Order matters here: setRangeType renders the label at once, and rendering reads
        // currentDateZero, so the anchor has to be set first.
        setCurrentDate(new Date());
        setRangeType(DATELINE_RANGE_TYPE_DAY);
    }
    /**
     * Truncates the given date to 00:00:00.000 local time.
     */
    public void setCurrentDate(java.util.Date date){
        // The label is not refreshed here. It only changes when setTextByDatelineRangeType runs,
        // for example through setRangeType.
        Calendar calendar= Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());

        int dYear = calendar.get(Calendar.YEAR);
        int dMonth = calendar.get(Calendar.MONTH);
        int dday = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.set(dYear, dMonth, dday, 0, 0, 0);
        // The six-field set leaves the input's milliseconds in place, so they are cleared in a
        // separate step.
        calendar.set(Calendar.MILLISECOND, 0);
        currentDateZero = calendar.getTime();
    }
    /**
     * Stores the type and re-renders the label straight away, so calling it with the unchanged
     * type also works as a refresh after setCurrentDate.
     */
    public void setRangeType(int datelineRangeType1){
        datelineRangeType = datelineRangeType1;
        setTextByDatelineRangeType();
    }
    public int getRangeType(){
        return datelineRangeType;
    }
    /**
     * Builds the label from getCurrentDatelineRange. The day type shows the full date, the month
     * type shows year and month, the year type shows only the year, and the week type shows its
     * first and last day as month-day. The formatters use the default locale and time zone, as the
     * Calendar that built the range does.
     */
    public void setTextByDatelineRangeType(){
        DateRange dateRange = getCurrentDatelineRange();
        if(datelineRangeType == DATELINE_RANGE_TYPE_DAY){
            SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd");
            String str = fm.format(dateRange.dateBegin);
            view_text_select.setText(str);
        }

        if(datelineRangeType == DATELINE_RANGE_TYPE_WEEK){
            SimpleDateFormat fm = new SimpleDateFormat("MM-dd");

            String strBegin = fm.format(dateRange.dateBegin);
            // dateEnd is exclusive, so one day is taken off to show the week's last day, a
            // Saturday, rather than the following Sunday.
            java.util.Date dateLast = new java.util.Date(dateRange.dateEnd.getTime() - 1*24*60*60*1000);
            String strEnd = fm.format(dateLast);
            view_text_select.setText(strBegin + " - " + strEnd);
        }

        if(datelineRangeType == DATELINE_RANGE_TYPE_MONTH){
            SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM");
            String str = fm.format(dateRange.dateBegin);
            view_text_select.setText(str);
        }

        if(datelineRangeType == DATELINE_RANGE_TYPE_YEAR){
            SimpleDateFormat fm = new SimpleDateFormat("yyyy");
            String str = fm.format(dateRange.dateBegin);
            view_text_select.setText(str);
        }
    }
    /**
     * Returns a half-open range [dateBegin, dateEnd) that contains the anchor; the day range is
     * simply the anchor plus 24 hours.
     */
    public DateRange getCurrentDatelineRange(){

        if(datelineRangeType == DATELINE_RANGE_TYPE_DAY){
            long lTime = currentDateZero.getTime();
            Date dateStart = new java.util.Date(lTime);
            Date dataEnd = new java.util.Date(lTime + 1*24*60*60*1000);

            return new DateRange(dateStart, dataEnd);
        }

        if(datelineRangeType == DATELINE_RANGE_TYPE_WEEK){
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            // Calendar numbers DAY_OF_WEEK from Sunday = 1, so stepping back (dWeekDay - 1) days
            // lands on the Sunday of the anchor's week. A Wednesday, value 4, moves back 3 days; a
            // Sunday moves back 0.
            int dWeekDay = calendar.get(java.util.Calendar.DAY_OF_WEEK);
            long lTime = currentDateZero.getTime() - (dWeekDay - 1)*24*60*60*1000;
            Date dateStart = new java.util.Date(lTime);
            // 7*24*60*60*1000 is 604,800,000, which still fits in an int, so the week needs no
            // long suffix.
            Date dataEnd = new java.util.Date(lTime + 7*24*60*60*1000);

            return new DateRange(dateStart, dataEnd);
        }

        if(datelineRangeType == DATELINE_RANGE_TYPE_MONTH){
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());

            int dYear = calendar.get(Calendar.YEAR);
            int dMonth = calendar.get(Calendar.MONTH);
            int dday = 1;

            // Moves to the first of the anchor's month at midnight. getActualMaximum then gives
            // that month's length, such as 29 for a February in a leap year or 30 for April.
            calendar.set(dYear, dMonth, dday, 0, 0, 0);

            int dMaxDayInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            long lTime = calendar.getTime().getTime();
            Date dateStart = new java.util.Date(lTime);
            // Evaluation runs left to right, so dMaxDayInMonth*24*60*60 stays an int and only the
            // last multiply by 1000L widens to long. 31 days is 2,678,400,000 ms, which is already
            // past the int limit.
            Date dataEnd = new java.util.Date(lTime + dMaxDayInMonth*24*60*60*1000L);

            return new DateRange(dateStart, dataEnd);
        }

        if(datelineRangeType == DATELINE_RANGE_TYPE_YEAR){
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());

            int dYear = calendar.get(Calendar.YEAR);
            int dMonth = 0;
            int dday = 1;

            calendar.set(dYear, dMonth, dday, 0, 0, 0);

            // The DAY_OF_YEAR maximum is 365 or 366, and 366 days is 31,622,400,000 ms, so the
            // last factor has to be 1000L.
            int dMaxDayInYear = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            long lTime = calendar.getTime().getTime();
            Date dateStart = new java.util.Date(lTime);
            Date dataEnd = new java.util.Date(lTime + dMaxDayInYear*24*60*60*1000L);

            return new DateRange(dateStart, dataEnd);
        }

        long lTime = currentDateZero.getTime();
        Date dateStart = new java.util.Date(lTime);
        Date dataEnd = new java.util.Date(lTime + 1*24*60*60*1000);

        return new DateRange(dateStart, dataEnd);
    }
    /**
     * Returns the range right after the current one, measured from the anchor. The anchor is not
     * moved, so two calls in a row return the same range.
     */
    public DateRange getNextDatelineRange(){

        if(datelineRangeType == DATELINE_RANGE_TYPE_DAY){
            long lTime = currentDateZero.getTime() + 1*24*60*60*1000;
            Date dateStart = new Date(lTime);
            Date dataEnd = new Date(lTime + 1*24*60*60*1000);

            return new DateRange(dateStart, dataEnd);
        }

        if(datelineRangeType == DATELINE_RANGE_TYPE_WEEK){
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            int dWeekDay = calendar.get(java.util.Calendar.DAY_OF_WEEK);
            // Same Sunday start as getCurrentDatelineRange, pushed forward by another seven days.
            long lTime = currentDateZero.getTime() - (dWeekDay - 1)*24*60*60*1000 + 7*24*60*60*1000;
            Date dateStart = new java.util.Date(lTime);
            Date dataEnd = new java.util.Date(lTime + 7*24*60*60*1000);

            return new DateRange(dateStart, dataEnd);
        }

        if(datelineRangeType == DATELINE_RANGE_TYPE_MONTH){
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());

            int dYear = calendar.get(Calendar.YEAR);
            int dMonth = calendar.get(Calendar.MONTH);
            int dday = 1;

            // Calendar months run 0 to 11, so December (11) rolls over to January (0) of the next
            // year.
            if(dMonth == 11){
                dYear++;
                dMonth = 0;
            }
            else{
                dMonth++;
            }

            calendar.set(dYear, dMonth, dday, 0, 0, 0);

            int dMaxDayInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            long lTime = calendar.getTime().getTime();
            Date dateStart = new java.util.Date(lTime);
            Date dataEnd = new java.util.Date(lTime + dMaxDayInMonth*24*60*60*1000L);

            return new DateRange(dateStart, dataEnd);
        }

        if(datelineRangeType == DATELINE_RANGE_TYPE_YEAR){
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());

            int dYear = calendar.get(Calendar.YEAR);
            int dMonth = 0;
            int dday = 1;
            // Next year's range starts at midnight on its January 1 and lasts that year's actual
            // number of days.
            dYear++;

            calendar.set(dYear, dMonth, dday, 0, 0, 0);

            int dMaxDayInYear = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            long lTime = calendar.getTime().getTime();
            Date dateStart = new java.util.Date(lTime);
            Date dataEnd = new java.util.Date(lTime + dMaxDayInYear*24*60*60*1000L);

            return new DateRange(dateStart, dataEnd);
        }

        long lTime = currentDateZero.getTime() + 1*24*60*60*1000;
        Date dateStart = new Date(lTime);
        Date dataEnd = new Date(lTime + 1*24*60*60*1000);

        return new DateRange(dateStart, dataEnd);
    }
    /**
     * Mirror of getNextDatelineRange, one step back. Like it, this only computes a range and
     * leaves the anchor where it is.
     */
    public DateRange getPrevDatelineRange(){

        if(datelineRangeType == DATELINE_RANGE_TYPE_DAY){
            long lTime = currentDateZero.getTime() - 1*24*60*60*1000;
            Date dateStart = new Date(lTime);
            Date dataEnd = new Date(lTime + 1*24*60*60*1000);

            return new DateRange(dateStart, dataEnd);
        }

        if(datelineRangeType == DATELINE_RANGE_TYPE_WEEK){
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            int dWeekDay = calendar.get(java.util.Calendar.DAY_OF_WEEK);
            long lTime = currentDateZero.getTime() - (dWeekDay - 1)*24*60*60*1000  - 7*24*60*60*1000;
            Date dateStart = new java.util.Date(lTime);
            Date dataEnd = new java.util.Date(lTime + 7*24*60*60*1000);

            return new DateRange(dateStart, dataEnd);
        }

        if(datelineRangeType == DATELINE_RANGE_TYPE_MONTH){
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());

            int dYear = calendar.get(Calendar.YEAR);
            int dMonth = calendar.get(Calendar.MONTH);
            int dday = 1;

            // January (0) rolls back to December (11) of the previous year.
            if(dMonth == 0){
                dYear--;
                dMonth = 11;
            }
            else{
                dMonth--;
            }

            calendar.set(dYear, dMonth, dday, 0, 0, 0);

            int dMaxDayInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            long lTime = calendar.getTime().getTime();
            Date dateStart = new java.util.Date(lTime);
            Date dataEnd = new java.util.Date(lTime + dMaxDayInMonth*24*60*60*1000L);

            return new DateRange(dateStart, dataEnd);
        }

        if(datelineRangeType == DATELINE_RANGE_TYPE_YEAR){
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());

            int dYear = calendar.get(Calendar.YEAR);
            int dMonth = 0;
            int dday = 1;
            dYear--;

            calendar.set(dYear, dMonth, dday, 0, 0, 0);

            int dMaxDayInYear = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            long lTime = calendar.getTime().getTime();
            Date dateStart = new java.util.Date(lTime);
            Date dataEnd = new java.util.Date(lTime + dMaxDayInYear*24*60*60*1000L);

            return new DateRange(dateStart, dataEnd);
        }

        long lTime = currentDateZero.getTime() - 1*24*60*60*1000;
        Date dateStart = new Date(lTime);
        Date dataEnd = new Date(lTime + 1*24*60*60*1000);

        return new DateRange(dateStart, dataEnd);
    }
}
