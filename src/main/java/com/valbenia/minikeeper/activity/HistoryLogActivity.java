/*
 * Shows one device's readings for one date range at a time, newest first, and lets the user attach
 * a text remark to any row. initList merges the stored temperature and humidity lists, calibration
 * offsets and saved remarks into allHistoryBeans and reverses it. initDataBeans then refills
 * dataBeans, the same list object the adapter displays, with the readings inside the switch's
 * current range. Start-up, the arrows and the calendar dialog each set the switch's date and then
 * call initDataBeans. Remarks are kept both on the beans and in markData, a map keyed by reading
 * time that is saved whole after each edit.
 */
package com.valbenia.minikeeper.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.adapter.HistoryLogAdapter;
import com.valbenia.minikeeper.base.BaseActivity;
import com.valbenia.minikeeper.bean.DateRange;
import com.valbenia.minikeeper.bean.DeviceBean;
import com.valbenia.minikeeper.bean.HistoryBean;
import com.valbenia.minikeeper.bean.HistoryMergeBean;
import com.valbenia.minikeeper.utils.SimpleDB;
import com.valbenia.minikeeper.widget.ViewCalendar;
import com.valbenia.minikeeper.widget.ViewHistoryCalendarSwitch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryLogActivity extends BaseActivity implements HistoryLogAdapter.HistoryLogCallback {
    private ViewHistoryCalendarSwitch calendarSwitch;
    private RecyclerView recyclerView;
    private HistoryLogAdapter adapter;
    private String address;
    /**
     * Every reading, newest first after the reverse in initList.
     */
    private List<HistoryMergeBean> allHistoryBeans = new ArrayList<>();
    /**
     * Handed to the adapter by reference, so it is cleared and refilled in place, never replaced.
     * Adapter positions index into it.
     */
    private List<HistoryMergeBean> dataBeans = new ArrayList<>();
    /**
     * Remark text keyed by the reading's dateline in milliseconds as a decimal string; never null
     * after initData.
     */
    private Map<String, String> markData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_log);

        initViews();
        initData();
    }

    private void initViews() {
        calendarSwitch = findViewById(R.id.history_logger_calendar_switch);
        recyclerView = findViewById(R.id.history_logger_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        calendarSwitch.btn_arrow_left.setOnClickListener((v) -> {
            // Moves to the begin of the previous range of the switch's type, then refilters the
            // list.
            DateRange range = calendarSwitch.getPrevDatelineRange();
            calendarSwitch.setCurrentDate(range.dateBegin);
            calendarSwitch.setTextByDatelineRangeType();
            initDataBeans();
        });

        calendarSwitch.btn_arrow_right.setOnClickListener((v) -> {
            DateRange range = calendarSwitch.getNextDatelineRange();
            calendarSwitch.setCurrentDate(range.dateBegin);
            calendarSwitch.setTextByDatelineRangeType();
            initDataBeans();
        });

        calendarSwitch.view_text_select.setOnClickListener((v) -> {
            showCalendarDialog();
        });
    }

    private void initData() {
        address = getIntent().getStringExtra("address");
        // Without a time extra, the list opens on the range containing the current moment.
        long time = getIntent().getLongExtra("time", System.currentTimeMillis());
        calendarSwitch.setCurrentDate(new Date(time));
        calendarSwitch.setTextByDatelineRangeType();

        markData = SimpleDB.getHistoryMarkData(address);
        // Falls back to an empty map so the lookups and the put in remarkClick work even when no
        // remarks were ever saved.
        if (markData == null) {
            markData = new HashMap<>();
        }

        initList();
    }

    private void initList() {
        DeviceBean deviceBean = SimpleDB.getDevice(address);
        HistoryBean historyBean = SimpleDB.getDeviceHistory(address);
        // The adapter is built before the loop fills the data and gets this activity as its remark
        // callback. It shows humidity when either humidity sensor exists.
        adapter = new HistoryLogAdapter(this, this, dataBeans,
                deviceBean.isHaveHum() || deviceBean.isHaveExHum());
        recyclerView.setAdapter(adapter);

        // Calibration offsets are added to raw hundredths, using the external offset when an
        // external temperature probe exists.
        int caTemp = deviceBean.isHaveExTemp() ? deviceBean.getExternalCa() : deviceBean.getTempCa();
        int caHum = deviceBean.getHumCa();

        for (int i = 0; i < historyBean.getTempBeans().size(); i++) {
            HistoryMergeBean item = new HistoryMergeBean();
            item.setDateline(historyBean.getTempBeans().get(i).getDateline());
            item.setTempValue(historyBean.getTempBeans().get(i).getValue() + caTemp);
            // Humidity is paired with temperature by index; readings past the end of a shorter
            // humidity list get none.
            if (historyBean.getHumBeans().size() > i) {
                item.setHumValue(historyBean.getHumBeans().get(i).getValue() + caHum);
            }
            // A remark saved in an earlier session reappears on the reading with the same
            // millisecond dateline.
            if (markData.containsKey(String.valueOf(item.getDateline()))) {
                item.setRemark(markData.get(String.valueOf(item.getDateline())));
            }
            allHistoryBeans.add(item);
        }
        // Gives newest-first order; showCalendarDialog relies on this to take the oldest reading
        // from the end and the newest from index 0.
        Collections.reverse(allHistoryBeans);
        
        initDataBeans();
    }

    private void initDataBeans() {
        dataBeans.clear();

        DateRange dateRange = calendarSwitch.getCurrentDatelineRange();

        // Keeps begin ≤ time < end, compared in whole seconds, so sub-second differences at the
        // edges are ignored.
        for (int i = 0; i < allHistoryBeans.size(); i++) {
            // 小于begin的不统计
            if (allHistoryBeans.get(i).getDateline() / 1000 < dateRange.dateBegin.getTime() / 1000) {
                continue;
            }
            // 超过end的不统计
            if (allHistoryBeans.get(i).getDateline() / 1000 >= dateRange.dateEnd.getTime() / 1000) {
                continue;
            }
            // 中间的添加进列表
            dataBeans.add(allHistoryBeans.get(i));
        }
        // A full refresh, because the list contents were replaced all at once.
        adapter.notifyDataSetChanged();
    }

    public void goBack(View v) {
        finish();
    }

    public void goExport(View v) {
        // 跳到数据导出界面
        Intent intent = new Intent(HistoryLogActivity.this, HistoryExportActivity.class);
        intent.putExtra("address", address);
        // Only the begin of the current range is passed; the export screen opens both its From and
        // To switches on that date.
        intent.putExtra("beginTime", calendarSwitch.getCurrentDatelineRange().dateBegin.getTime());
        startActivity(intent);
    }

    @Override
    public void remarkClick(int position) {
        // 自定义布局弹出输入窗口
        Dialog dialog = new Dialog(this, R.style.EditTextDialog);
        View view = View.inflate(this, R.layout.dialog_history_remarks, null);
        // 设置自定义布局
        dialog.setContentView(view);

        // 获取屏幕宽高
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        int widthPixels = outMetrics.widthPixels;
        int heightPixels = outMetrics.heightPixels;

        // 获取窗体布局
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // 设置窗体宽高
        params.width = widthPixels;
        // The dialog window is sized to the full display in pixels.
        params.height = heightPixels;
        // 将参数设置回dialog
        dialog.getWindow().setAttributes(params);
        dialog.show();

        // 输入框获取焦点
        EditText editText = dialog.findViewById(R.id.et_remarks);
        editText.requestFocus();

        // A reading with no remark opens an empty field; the cursor is then placed at the end of
        // the text.
        if (dataBeans.get(position).getRemark() != null) {
            editText.setText(dataBeans.get(position).getRemark());
        } else {
            editText.setText("");
        }
        editText.setSelection(editText.getText().length());

        // 取消按钮
        dialog.findViewById(R.id.tv_remarks_cancel).setOnClickListener(v -> {
            dialog.dismiss();
        });

        // 确定按钮
        dialog.findViewById(R.id.tv_remarks_confirm).setOnClickListener(v -> {
            dialog.dismiss();

            String remark = editText.getText().toString();
            // The bean is updated first so the list shows the change at once. Empty input is
            // stored as an empty string, not removed.
            dataBeans.get(position).setRemark(remark);
            adapter.notifyDataSetChanged();

            // Keyed by dateline, so the remark follows the reading into other ranges and later
            // sessions; the whole map is saved for this address on each edit.
            markData.put(String.valueOf(dataBeans.get(position).getDateline()), remark);
            SimpleDB.saveHistoryMarkData(address, markData);
        });
    }

    private void showCalendarDialog() {
        if (allHistoryBeans.isEmpty()) {
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.NormalDialog);
        View dView = View.inflate(this, R.layout.dialog_calendar, null);
        dialog.setContentView(dView);

        ViewCalendar viewCalendar = dView.findViewById(R.id.view_calendar);
        Calendar calendarStart = Calendar.getInstance();
        // After the reverse, the last element is the oldest reading; the picker starts at midnight
        // of that day and ends at the newest reading.
        calendarStart.setTimeInMillis(allHistoryBeans.get(allHistoryBeans.size()-1).getDateline());
        calendarStart.set(calendarStart.get(Calendar.YEAR)
                , calendarStart.get(Calendar.MONTH)
                , calendarStart.get(Calendar.DAY_OF_MONTH)
                , 0, 0, 0);
        viewCalendar.setDateTimeRange(
                calendarStart.getTimeInMillis(),
                allHistoryBeans.get(0).getDateline());

        // The picker opens on the begin of the current range, with the same range type as the
        // switch.
        DateRange currentRange = calendarSwitch.getCurrentDatelineRange();

        viewCalendar.setDatelineRangeType(calendarSwitch.getRangeType());
        viewCalendar.setOrResetCalendarView(currentRange.dateBegin.getTime());

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.NormalDialog);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();

        //点击「确认」事件
        viewCalendar.findViewById(R.id.button_confirm).setOnClickListener((v) -> {
            Date selectBeginTimeline = viewCalendar.getSelectedDateBegin();
            if (selectBeginTimeline != null) {
                calendarSwitch.setCurrentDate(selectBeginTimeline);
                calendarSwitch.setTextByDatelineRangeType();
                // The list is refiltered only when a date was picked.
                initDataBeans();
            }
            dialog.dismiss();
        });

        //点击「取消」事件
        viewCalendar.findViewById(R.id.button_cancel).setOnClickListener((v) -> {
            dialog.dismiss();
        });
    }
}
