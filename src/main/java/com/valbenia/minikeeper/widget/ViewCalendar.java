/*
 * Shows a one-month calendar grid with year and month stepping, and tracks one selected day. The
 * cursor fields cYear, cMonth and cDay hold the shown month. Each stepper tap changes them, clears
 * the selection and calls the private setOrResetCalendarView, which rewrites the header texts and
 * builds a fresh AdapterCalendar for the seven-column RecyclerView. The adapter binds each cell
 * through the outer isSelectedDay and the shared datelineRangeType, beginTime and endTime, and
 * writes selectDay back when a cell is tapped, so getSelectedDateBegin reads what the grid last
 * set.
 */
package com.valbenia.minikeeper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.minikeeper.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ViewCalendar extends RelativeLayout {
    private Context context;
    private TextView textViewYearPrev;
    private TextView textViewYearCurrent;
    private TextView textViewYearNext;
    private TextView textViewMonthCurrent;
    /**
     * Month cursor; cMonth is zero-based like Calendar.MONTH. cDay is never clamped here, so
     * starting on 31 January, stepping to February shows day 28 or 29 and stepping on to March
     * shows 31 again.
     */
    private int cYear;
    private int cMonth;
    private int cDay;

    /**
     * Range modes for setDatelineRangeType, compared only by equality; any other value, including
     * the default 0, checks no cell.
     */
    public static final int DATELINE_RANGE_TYPE_DAY = 1001;
    public static final int DATELINE_RANGE_TYPE_WEEK = 1007;
    public static final int DATELINE_RANGE_TYPE_MONTH = 1031;
    private int datelineRangeType;
    private AdapterCalendar adapterCalendar;
    /**
     * Half-open range [beginTime, endTime) in epoch milliseconds; a cell whose midnight falls
     * outside it is drawn gray. Both start at 0, so every cell is gray until setDateTimeRange is
     * called.
     */
    private long beginTime;
    private long endTime;
    /**
     * Selected day of month in the shown month, or -1 after a year or month step; -1 makes
     * isSelectedDay return false for every cell.
     */
    private int selectDay;
    /**
     * Built for the shown month by the last reset; only its year and month are read, by the week
     * check in isSelectedDay.
     */
    private Date currentDateZero;
    public ViewCalendar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context=context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_calendar, this, true);

        textViewYearPrev = findViewById(R.id.text_year_prev);
        textViewYearCurrent = findViewById(R.id.text_year_current);
        textViewYearNext = findViewById(R.id.text_year_next);
        textViewMonthCurrent = findViewById(R.id.text_month_current);

        View viewYearPrev = findViewById(R.id.view_touch_year_prev);
        View viewYearNext = findViewById(R.id.view_touch_year_next);
        View viewMonthPrev = findViewById(R.id.view_touch_month_prev);
        View viewMonthNext = findViewById(R.id.view_touch_month_next);
        // Each stepper clears the selection and passes -1 as the day to check, so the new month
        // opens with nothing marked in day or week mode until a cell is tapped.
        viewYearPrev.setOnClickListener(v -> {
            selectDay = -1;
            cYear--;
            setOrResetCalendarView(cYear, cMonth, cDay, -1);
        });
        viewYearNext.setOnClickListener(v -> {
            selectDay = -1;
            cYear++;
            setOrResetCalendarView(cYear, cMonth, cDay, -1);
        });
        viewMonthPrev.setOnClickListener(v -> {
            selectDay = -1;
            // Month steps wrap the zero-based month: from January (0) back to December (11) of the
            // previous year, and from December forward to January of the next.
            if(cMonth == 0) {
                cYear--;
                cMonth = 11;
            } else {
                cMonth--;
            }
            setOrResetCalendarView(cYear, cMonth, cDay, -1);
        });
        viewMonthNext.setOnClickListener(v -> {
            selectDay = -1;
            if(cMonth == 11) {
                cYear++;
                cMonth = 0;
            } else {
                cMonth++;
            }
            setOrResetCalendarView(cYear, cMonth, cDay, -1);
        });

        // Starts on today, with today selected.
        setOrResetCalendarView(System.currentTimeMillis());
    }

    /**
     * Both values are read when a cell is bound, so they apply to cells bound after this call.
     */
    public void setDateTimeRange(long begin, long end) {
        beginTime = begin;
        endTime = end;
    }

    public void setDatelineRangeType(int type) {
        datelineRangeType = type;
    }

    /**
     * Returns 00:00:00 of selectDay in the shown month, or null while no day is selected. In month
     * mode the bind loop writes selectDay, so the result is the day of the last cell bound.
     */
    public Date getSelectedDateBegin() {
        if(selectDay > 0) {
            Calendar selectedCalendar = Calendar.getInstance();
            selectedCalendar.set(cYear, cMonth, selectDay, 0, 0, 0);
            return selectedCalendar.getTime();
        }
        return null;
    }

    /**
     * Moves the cursor to the month that holds currentTime, selects that day of month, then
     * redraws.
     */
    public void setOrResetCalendarView(long currentTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        cYear = calendar.get(Calendar.YEAR);
        cMonth = calendar.get(Calendar.MONTH);
        cDay = calendar.get(Calendar.DAY_OF_MONTH);
        selectDay = cDay;

        setOrResetCalendarView(cYear, cMonth, cDay, cDay);
    }

    /**
     * The parameters shadow the cursor fields, so the day clamp below changes only the local copy
     * and the field cDay survives for later month steps.
     */
    private void setOrResetCalendarView(int cYear, int cMonth, int cDay, int select_day_of_month) {
        textViewYearPrev.setText(String.valueOf(cYear - 1));
        textViewYearCurrent.setText(String.valueOf(cYear));
        textViewYearNext.setText(String.valueOf(cYear + 1));

        // 日期不能超出目标月份的天数，否则会滚动到下个月
        Calendar monthCalendar = Calendar.getInstance();
        monthCalendar.set(cYear, cMonth, 1);
        cDay = Math.min(cDay, monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        // calendar
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // A new adapter is built on every reset, since the cell count and the leading blanks
        // depend on the month.
        adapterCalendar = new AdapterCalendar(cYear, cMonth, cDay, select_day_of_month);

        // Seven columns make each grid row one week; position 0 is the Sunday column, which
        // matches AdapterCalendar's leading-blank count.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 7));
        recyclerView.setAdapter(adapterCalendar);

        Calendar calendar = Calendar.getInstance();
        calendar.set(cYear, cMonth, cDay);
        Date date = calendar.getTime();
        // MMMM gives the full month name in the default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM");
        String dateStr = simpleDateFormat.format(date);
        textViewMonthCurrent.setText(dateStr);
        currentDateZero = date;
    }

    /**
     * Decides whether a cell of the shown month gets the check mark. In day mode only the cell
     * equal to select_day_of_month matches. In week mode it finds the Sunday-to-Saturday week that
     * holds the selected day and tests the cell's time against it. With the 10th on a Friday
     * (DAY_OF_WEEK 6), the step is 1 - 6 = -5 days, giving the 5th up to before the 12th, so cells
     * 5 to 11 match.
     */
    private boolean isSelectedDay(int day, int select_day_of_month) {
        if(selectDay < 0) {
            return false;
        }
        if(datelineRangeType == DATELINE_RANGE_TYPE_DAY) {
            return day == select_day_of_month;
        } else if(datelineRangeType == DATELINE_RANGE_TYPE_WEEK) {
            Calendar currentDateCalendar = Calendar.getInstance();
            currentDateCalendar.setTime(currentDateZero);

            Calendar dayCalendar = Calendar.getInstance();
            dayCalendar.set(currentDateCalendar.get(Calendar.YEAR),
                    currentDateCalendar.get(Calendar.MONTH),
                    day);
            Date dayDate = dayCalendar.getTime();
            long dayTime = dayDate.getTime();

            Calendar selectedCalendar = Calendar.getInstance();
            selectedCalendar.set(currentDateCalendar.get(Calendar.YEAR),
                    currentDateCalendar.get(Calendar.MONTH),
                    select_day_of_month);
            int selectedDayOfWeek = selectedCalendar.get(Calendar.DAY_OF_WEEK);

            // 所选日期所在周（从周日开始）的时间范围
            // Stepped in calendar days, so a daylight saving change inside the week keeps Sunday.
            selectedCalendar.add(Calendar.DAY_OF_MONTH, 1 - selectedDayOfWeek);
            long beginTime = selectedCalendar.getTimeInMillis();
            selectedCalendar.add(Calendar.DAY_OF_MONTH, 7);
            long endTime = selectedCalendar.getTimeInMillis();
            return (dayTime >= beginTime && dayTime < endTime);
        }
        return false;
    }

    /**
     * Grid adapter for one month: blank cells up to the first weekday, then one cell per day. It
     * keeps its own year, month and selected day, and shares the outer range type, range bounds
     * and selectDay.
     */
    class AdapterCalendar extends RecyclerView.Adapter<AdapterCalendar.ViewHolder> {
        private int block_count;
        private int indexDayBegin;
        private int cYear;
        private int cMonth;
        private int select_day_of_month;

        public AdapterCalendar(int cYear, int cMonth, int cDay, int select_day_of_month) {
            this.cYear = cYear;
            this.cMonth = cMonth;
            Calendar calendar = Calendar.getInstance();
            calendar.set(cYear, cMonth, cDay);

            int day_count = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Counts the blank cells before day 1 in a Sunday-first row, from the weekday of cDay.
            // With cDay 10 on a Friday (DAY_OF_WEEK 6): (10 - 6) % 7 = 4, |4 - 7| = 3, 3 % 7 = 3,
            // so day 1 is a Wednesday in column 3. The - 7 and abs turn negative remainders into
            // 0..6 as well; for example -2 gives |-9| % 7 = 2.
            indexDayBegin = Math.abs((cDay - calendar.get(Calendar.DAY_OF_WEEK ))%7-7)%7;
            if(indexDayBegin > 0) {
                block_count = day_count + indexDayBegin;
            } else {
                block_count = day_count;
            }

            this.select_day_of_month = select_day_of_month;
        }

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_calendar_day, viewGroup, false);
            ViewHolder vh = new ViewHolder(itemView);
            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int pos) {
            // Positions below indexDayBegin are blanks; day 1 takes the position right after them.
            if(indexDayBegin > pos) {
                viewHolder.viewCalendarDay.hiddenAll();
            } else {
                final int pDay = pos - indexDayBegin + 1;
                viewHolder.viewCalendarDay.setText(pDay);
                viewHolder.viewCalendarDay.setChecked(isSelectedDay(pDay, select_day_of_month));

                // 按月范围时，每一天都标记为选中
                if(datelineRangeType == DATELINE_RANGE_TYPE_MONTH) {
                    // Month mode marks every day. Each bind overwrites selectDay, which leaves it
                    // positive, so getSelectedDateBegin does not return null.
                    selectDay = pDay;
                    viewHolder.viewCalendarDay.setChecked(true);
                }
                // A tap moves the selection and rebinds every cell, so the check marks of day or
                // week mode are worked out again.
                viewHolder.viewCalendarDay.setOnClickListener(v -> {
                    select_day_of_month = pDay;
                    selectDay = pDay;
                    adapterCalendar.notifyDataSetChanged();
                });

                // Sets the cell date to midnight of its day; the gray test below uses it, and
                // callers can read it from ViewCalendarDay.date.
                Calendar calendar = Calendar.getInstance();
                calendar.set(cYear, cMonth, pDay, 0, 0, 0);
                viewHolder.viewCalendarDay.date = calendar.getTime();
                if(viewHolder.viewCalendarDay.date.getTime() >= beginTime &&
                        viewHolder.viewCalendarDay.date.getTime() < endTime) {
                    viewHolder.viewCalendarDay.setGray(false);
                } else {
                    viewHolder.viewCalendarDay.setGray(true);
                }
            }
        }

        @Override
        public int getItemCount() {
            return block_count;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ViewCalendarDay viewCalendarDay;
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                viewCalendarDay = (ViewCalendarDay) itemView;
            }
        }
    }
}
