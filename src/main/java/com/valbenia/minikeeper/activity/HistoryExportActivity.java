/*
 * Builds a tab-separated file of one device's readings between two chosen days and hands it to
 * another app through the system share sheet. On creation the device and its stored history are
 * loaded into allHistoryBeans with calibration offsets applied, and both date switches start on
 * the day passed in as beginTime. Tapping either switch opens a calendar limited to the span of
 * the history. export filters allHistoryBeans by the two switches, writes the file, then starts a
 * chooser. The progress HUD is dismissed when the chooser returns, when no app can receive the
 * file, when writing fails, or on destroy; the file is deleted once the chooser returns.
 */
package com.valbenia.minikeeper.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.base.BaseActivity;
import com.valbenia.minikeeper.bean.DateRange;
import com.valbenia.minikeeper.bean.DeviceBean;
import com.valbenia.minikeeper.bean.HistoryBean;
import com.valbenia.minikeeper.bean.HistoryMergeBean;
import com.valbenia.minikeeper.utils.SimpleDB;
import com.valbenia.minikeeper.utils.SimpleTools;
import com.valbenia.minikeeper.widget.ViewCalendar;
import com.valbenia.minikeeper.widget.ViewHistoryCalendarSwitch;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryExportActivity extends BaseActivity {
    private ViewHistoryCalendarSwitch calendarSwitch_From;
    private ViewHistoryCalendarSwitch calendarSwitch_To;
    /**
     * Merged readings, kept in the order the stored temperature list gives them and filled once by
     * initList; export filtering and the calendar limits both read it.
     */
    private List<HistoryMergeBean> allHistoryBeans = new ArrayList<>();
    /**
     * Its calibration offsets, sensor flags and place name shape the rows, the columns and the
     * file name; initData sets it before initList reads it.
     */
    private DeviceBean deviceBean;
    /**
     * Created on the first export and reused by later ones.
     */
    private KProgressHUD hud_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_export);

        // initViews must run first, because initData writes dates into the switches it looks up.
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Takes the HUD down so it does not outlive the window if the activity ends during an
        // export.
        dismissProgressHUD();
    }

    private void initViews() {
        calendarSwitch_From = findViewById(R.id.view_calendar_switch_from);
        // From and To are picked only through the calendar dialog, so the step arrows are hidden
        // and the text area is stretched to fill the whole switch.
        calendarSwitch_From.btn_arrow_left.setVisibility(View.GONE);
        calendarSwitch_From.btn_arrow_right.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) calendarSwitch_From.lay_out_text.getLayoutParams();
        params1.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params1.height = ViewGroup.LayoutParams.MATCH_PARENT;
        calendarSwitch_From.lay_out_text.setLayoutParams(params1);
        calendarSwitch_From.view_text_select.setLayoutParams(params1);
        calendarSwitch_To = findViewById(R.id.view_calendar_switch_to);
        calendarSwitch_To.btn_arrow_left.setVisibility(View.GONE);
        calendarSwitch_To.btn_arrow_right.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) calendarSwitch_To.lay_out_text.getLayoutParams();
        params2.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params2.height = ViewGroup.LayoutParams.MATCH_PARENT;
        calendarSwitch_To.lay_out_text.setLayoutParams(params2);
        calendarSwitch_To.view_text_select.setLayoutParams(params2);

        calendarSwitch_From.lay_out_text.setOnClickListener((v) -> {
            showCalendarDialog(calendarSwitch_From);
        });

        calendarSwitch_To.lay_out_text.setOnClickListener((v) -> {
            showCalendarDialog(calendarSwitch_To);
        });
    }

    private void initData() {
        String address = getIntent().getStringExtra("address");
        // Without a beginTime extra, both switches open on the range containing the current
        // moment.
        long beginTime = getIntent().getLongExtra("beginTime", System.currentTimeMillis());

        deviceBean = SimpleDB.getDevice(address);
        // Both switches start on the same date, so an export with no changes covers only the range
        // containing beginTime.
        calendarSwitch_From.setCurrentDate(new Date(beginTime));
        calendarSwitch_From.setTextByDatelineRangeType();
        calendarSwitch_To.setCurrentDate(new Date(beginTime));
        calendarSwitch_To.setTextByDatelineRangeType();

        initList(address);
    }

    private void initList(String address) {
        HistoryBean historyBean = SimpleDB.getDeviceHistory(address);

        // The offset is added to the raw value, and the external probe's offset is used whenever
        // the device has an external temperature sensor. Example: a raw 2150 with offset -50 is
        // stored as 2100, which is written as 21.00.
        int caTemp = deviceBean.isHaveExTemp() ? deviceBean.getExternalCa() : deviceBean.getTempCa();
        int caHum = deviceBean.getHumCa();

        // The temperature list drives the loop and humidity is paired by index. Items past the end
        // of a shorter humidity list get no humidity set, and extra humidity entries are dropped.
        for (int i = 0; i < historyBean.getTempBeans().size(); i++) {
            HistoryMergeBean item = new HistoryMergeBean();
            item.setDateline(historyBean.getTempBeans().get(i).getDateline());
            item.setTempValue(historyBean.getTempBeans().get(i).getValue() + caTemp);
            if (historyBean.getHumBeans().size() > i) {
                item.setHumValue(historyBean.getHumBeans().get(i).getValue() + caHum);
            }
            allHistoryBeans.add(item);
        }
    }

    public void goBack(View v) {
        finish();
    }

    public void export(View v) {
        // The HUD goes up before the synchronous export; exportCSV or onActivityResult takes it
        // down.
        showProgressHUD();
        exportCSV();
    }

    /**
     * Path of the file just written; writeCsvFile sets it to null on failure, and exportCSV and
     * onActivityResult check it.
     */
    private String filePathCsv;
    /**
     * Request code matched in onActivityResult to recognise the chooser's return.
     */
    private static int EXPORT_CSV = 1001;

    private void exportCSV() {
        DateRange dateRangeFrom = calendarSwitch_From.getCurrentDatelineRange();
        DateRange dateRangeTo = calendarSwitch_To.getCurrentDatelineRange();

        // The span runs from the start of the From range to the dateEnd of the To range. The
        // filter below treats dateEnd as exclusive.
        long beginTime = dateRangeFrom.dateBegin.getTime();
        long endTime = dateRangeTo.dateEnd.getTime();

        // 如果begin晚于end，则恢复成begin早于end的时刻
        if (beginTime >= endTime) {
            // If From lies after To, the To range's begin and the From range's end are used
            // instead, so the span still covers both picked ranges. Example: From on the 10th and
            // To on the 5th export from the start of the 5th to the end of the 10th's range.
            beginTime = dateRangeTo.dateBegin.getTime();
            endTime = dateRangeFrom.dateEnd.getTime();
        }

        List<HistoryMergeBean> historyList = new ArrayList<>();

        // Keeps readings with begin ≤ time < end, compared in whole seconds after integer
        // division. A reading at 08:00:00.400 against a begin of 08:00:00.900 counts as equal and
        // is kept.
        for (int i = 0; i < allHistoryBeans.size(); i++) {
            // 小于begin的不统计
            if (allHistoryBeans.get(i).getDateline() / 1000 < beginTime / 1000) {
                continue;
            }
            // 超过end的不统计
            if (allHistoryBeans.get(i).getDateline() / 1000 >= endTime / 1000) {
                continue;
            }
            // 中间的添加进列表
            historyList.add(allHistoryBeans.get(i));
        }

        // The file name's dates use the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String fromStr = df.format(new Date(beginTime));
        // One second is taken off the exclusive end, so a span ending at midnight is labelled with
        // the last day it includes, not the following day.
        String toStr = df.format(new Date(endTime - 1000));

        // A path separator in the place name becomes "_", so the file stays in csvFiles.
        filePathCsv = getExternalFilesDir("csvFiles").getPath()
                + File.separator + deviceBean.getPlaceName().replace(File.separator, "_") + "_log_from_" + fromStr + "_to_" + toStr
                + ".csv";
        // 生成csv文件
        boolean haveHum = (deviceBean.isHaveHum() || deviceBean.isHaveExHum());
        writeCsvFile(historyList, SimpleTools.getTempUnit(), filePathCsv, haveHum);

        // 创建隐式Intent
        if (filePathCsv != null) {
            Intent share_intent = new Intent();
            // 设置分享行为
            share_intent.setAction(Intent.ACTION_SEND);
            File targetFile = new File(filePathCsv);
            if (Build.VERSION.SDK_INT >= 24) {
                share_intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplication(), "com.valbenia.minikeeper.fileprovider", targetFile));
            } else {
                share_intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(targetFile));
            }

            // 添加分享内容类型
            share_intent.setType("*/*");

            // 创建分享的Dialog(分享文件)
            Intent chooser_intent = Intent.createChooser(share_intent, "Share history file");
            // When no app can take the send action, the chooser is not started and the progress
            // HUD is taken down here.
            if (share_intent.resolveActivity(getPackageManager()) != null) {
                // The result only signals that the chooser has closed; onActivityResult then
                // dismisses the HUD and deletes the file.
                startActivityForResult(chooser_intent, EXPORT_CSV);
            } else {
                dismissProgressHUD();
            }
        } else {
            // The file could not be written, so nothing is shared.
            dismissProgressHUD();
            Toast.makeText(this, R.string.export_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes one header line and one line per bean, with tab-separated fields, encoded as UTF-16
     * little-endian with a byte-order mark. An existing file at the path is deleted first, so the
     * append-mode stream starts from an empty file. Failure is reported only by setting
     * filePathCsv to null.
     */
    private void writeCsvFile(List<HistoryMergeBean> beans, String tempUnit, String filenameAndPath, boolean includeHum) {
        File file = new File(filenameAndPath);
        // 文件已经存在，则删除
        if (file.exists()) {
            file.delete();
        }

        // 生成表头
        String head = "Time\tTemperature(" + tempUnit + ")\tHumidity(%RH)\n";
        if (!includeHum) {
            head = "Time\tTemperature(" + tempUnit + ")\n";
        }

        StringBuilder sb = new StringBuilder(head);
        // 填充数据
        for (int i = 0; i < beans.size(); i++) {
            HistoryMergeBean item = beans.get(i);

            // Stored values are in hundredths of a unit. For example, 2150 is written as 21.50 in
            // Celsius, and with unit "F" as 21.5 × 1.8 + 32 = 70.70.
            int temp = item.getTempValue();
            int hum = item.getHumValue();

            String temp_str;
            // Any unit string other than "F" is written as Celsius.
            if (tempUnit.equals("F")) {
                // 华氏
                temp_str = String.format(Locale.ENGLISH,"%.2f", (temp / 100f * 1.8f + 32));
            } else {
                // 摄氏
                temp_str = String.format(Locale.ENGLISH,"%.2f", temp / 100f);
            }

            // Locale.ENGLISH keeps '.' as the decimal separator in every device locale. Humidity
            // 4530 becomes 45.30; it is computed for each row but appended only when includeHum is
            // set.
            String hum_str = String.format(Locale.ENGLISH,"%.2f", hum / 100f);

            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Times are formatted in the device's default time zone.
            String dateline = sdf.format(new Date(item.getDateline()));

            if (!includeHum) {
                sb.append(dateline)
                        .append("\t")
                        .append(temp_str)
                        .append("\n");
                continue;
            }
            sb.append(dateline)
                    .append("\t")
                    .append(temp_str)
                    .append("\t")
                    .append(hum_str)
                    .append("\n");
        }
        try {
            // 字符串
            String str = sb.toString();
            // 转化为指定编码的byte[]
            byte[] buffer = str.getBytes(StandardCharsets.UTF_16);
            // 非小端序时逐对交换字节，转为UTF-16LE
            byte[] swappedBuffer = new byte[buffer.length];
            // After that encoder the first byte is -2 (0xFE), not -1 (0xFF), so each byte pair is
            // swapped, turning the mark into FF FE and each unit into little-endian. The header
            // guarantees at least one character, so buffer[0] exists and the length is even.
            if(buffer[0] != -1){
                for (int i = 1; i < buffer.length; i = i + 2) {
                    swappedBuffer[i-1] = buffer[i];
                    swappedBuffer[i] = buffer[i-1];
                }
                buffer = swappedBuffer;
            }

            // Append mode works on the file deleted above, and the finally block closes the stream
            // even when write throws.
            FileOutputStream out = new FileOutputStream(file, true);
            try {
                out.write(buffer);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // exportCSV shares nothing when there is no file path.
            filePathCsv = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EXPORT_CSV) {
            // Skipped after a failed write. Otherwise the HUD is dismissed and the shared file
            // deleted, whatever resultCode the chooser reports.
            if (null!= filePathCsv) {
                dismissProgressHUD();

                File file = new File(filePathCsv);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Limits the picker to days between the start of the day of the oldest reading and the newest
     * reading; with no history it opens nothing.
     */
    private void showCalendarDialog(ViewHistoryCalendarSwitch calendarSwitch) {
        if (allHistoryBeans.isEmpty()) {
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.NormalDialog);
        View dView = View.inflate(this, R.layout.dialog_calendar, null);
        dialog.setContentView(dView);

        ViewCalendar viewCalendar = dView.findViewById(R.id.view_calendar);
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTimeInMillis(allHistoryBeans.get(0).getDateline());
        calendarStart.set(calendarStart.get(Calendar.YEAR)
                , calendarStart.get(Calendar.MONTH)
                , calendarStart.get(Calendar.DAY_OF_MONTH)
                , 0, 0, 0);
        viewCalendar.setDateTimeRange(
                calendarStart.getTimeInMillis(),
                allHistoryBeans.get(allHistoryBeans.size()-1).getDateline());

        // The picker opens on the switch's current range and uses its range type, so a selection
        // maps back to the same kind of range.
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
            // A null selection leaves the switch unchanged, and the dialog closes either way. The
            // export span is read from the switches only when export is pressed.
            Date selectBeginTimeline = viewCalendar.getSelectedDateBegin();
            if (selectBeginTimeline != null) {
                calendarSwitch.setCurrentDate(selectBeginTimeline);
                calendarSwitch.setTextByDatelineRangeType();
            }
            dialog.dismiss();
        });

        //点击「取消」事件
        viewCalendar.findViewById(R.id.button_cancel).setOnClickListener((v) -> {
            dialog.dismiss();
        });
    }

    /**
     * 弹出圆形进度对话框
     */
    private void showProgressHUD() {
        if (hud_progress == null) hud_progress = KProgressHUD.create(this);
        hud_progress.show();
    }

    /**
     * 消失圆形进度对话框
     */
    private void dismissProgressHUD() {
        // Does nothing when no export has run yet, since onDestroy calls this whether or not a HUD
        // was created.
        if (hud_progress != null) {
            hud_progress.dismiss();
        }
    }
}
