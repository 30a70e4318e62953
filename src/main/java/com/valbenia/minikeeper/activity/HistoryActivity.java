/*
 * Shows a Bluetooth sensor's stored temperature or humidity history for one day, week or month,
 * with a trend chart, a histogram and statistics built from the samples that fall in the chosen
 * range. On start it draws the history cached in SimpleDB. If the device was seen in the scan with
 * signal of at least -85, it connects, reads the configuration and downloads the temperature
 * series, followed by the humidity series on devices that have a humidity sensor.
 * onCharacteristicRead runs that transfer as a state machine over isGetTemp, historyDataLen,
 * dataCount and beginTime, while restoreData and insertData rebuild timestamped samples from each
 * packet. When every series is received, the history is saved and the link is dropped.
 */
package com.valbenia.minikeeper.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.base.BaseActivity;
import com.valbenia.minikeeper.bean.DateRange;
import com.valbenia.minikeeper.bean.DeviceBean;
import com.valbenia.minikeeper.bean.HistoryBean;
import com.valbenia.minikeeper.bean.HistoryValueBean;
import com.valbenia.minikeeper.utils.BluetoothDataParser;
import com.valbenia.minikeeper.utils.SimpleBluetoothManager;
import com.valbenia.minikeeper.utils.SimpleDB;
import com.valbenia.minikeeper.utils.SimpleTools;
import com.valbenia.minikeeper.widget.ViewCalendar;
import com.valbenia.minikeeper.widget.ViewHistoryCalendarSwitch;
import com.valbenia.minikeeper.widget.ViewHistoryStatistics;
import com.valbenia.minikeeper.widget.ViewHistoryTypeSwitch;
import com.valbenia.minikeeper.widget.ViewTimeRangeSelection;
import com.valbenia.minikeeper.widget.histogram.ViewHistogram;
import com.valbenia.minikeeper.widget.trendview.HistoryTrendView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself with the shared SimpleBluetoothManager in initData and unregisters in
 * onDestroy, so the connection and read callbacks below arrive only while the screen exists.
 */
public class HistoryActivity extends BaseActivity implements SimpleBluetoothManager.BluetoothDataListener {
    /*标题栏相关*/
    private ViewHistoryTypeSwitch typeSwitch;
    private TextView statusText;
    private TextView titleHistogram;
    /*日期和时间控件*/
    private ViewHistoryCalendarSwitch calendarSwitch;
    private ScrollView scrollView;
    /*图表控件*/
    private RelativeLayout emptyLayout;//无图表时控制是否显示
    private LinearLayout historyLayout;
    private ViewHistoryStatistics historyStatistics;
    private HistoryTrendView trendView;
    private ViewHistogram histogramView;
    private ViewTimeRangeSelection rangeSelection;
    /**
     * Set to true before the temperature header request and to false before the humidity one; it
     * picks both the target list and the CRC command that onDestroy sends.
     */
    private boolean isGetTemp;//是否接收温度
    /**
     * Set from the length header and decremented before each content packet is parsed, so it reads
     * zero exactly when restoreData handles the final packet.
     */
    private int dataCount;//还未接收的数据包数量
    /**
     * Filled packet by packet during the transfer and handed to historyBean once its size reaches
     * historyDataLen.
     */
    private List<HistoryValueBean> tempBeans = new ArrayList<>(); //温度历史数据
    private List<HistoryValueBean> humBeans = new ArrayList<>();//湿度历史数据
    private HistoryBean historyBean = new HistoryBean();//装载温度和湿度历史数据
    /*摘要控件*/
    private TextView textSummary1;
    private TextView textSummary2;
    /**
     * Timestamp of the first sample of the series being received; each new sample gets this plus
     * interval seconds times the list's current size.
     */
    private long beginTime;//历史数据开始时间
    /**
     * Zero means the next fff6 packet is a length header; any other value means content packets
     * are expected for the current series.
     */
    private int historyDataLen;//历史数据长度

    private String address;
    private DeviceBean deviceBean;
    /**
     * Chooses which series showHistory draws: true for temperature, false for humidity.
     */
    private boolean isTemp = true;
    private int dateMode = 1;//展示模式：1 天，2 周，3 月

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        initViews();
        initListener();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing first stops later Bluetooth callbacks from touching views of this finished
        // activity.
        SimpleBluetoothManager.getInstance().unRegisterBluetoothDataListener(this);//解除订阅蓝牙接收
        if (SimpleBluetoothManager.getInstance().getBleStatus() == SimpleBluetoothManager.BLE_STATUS_CONNECTED) {
            // A nonzero length means a series is mid-transfer, so the CRC command for that series
            // is written before the link is closed.
            if (historyDataLen != 0) {//没有获取完成数据就退出
                if (isGetTemp) {
                    SimpleBluetoothManager.getInstance().writeGetTempCrc();
                } else {
                    SimpleBluetoothManager.getInstance().writeGetHumCrc();
                }
            }
        }
        SimpleBluetoothManager.getInstance().disconnectBLE();
    }

    private void initViews() {
        statusText = (TextView) findViewById(R.id.history_tv_status);
        typeSwitch = (ViewHistoryTypeSwitch) findViewById(R.id.view_type_switch);
        rangeSelection = (ViewTimeRangeSelection) findViewById(R.id.history_time_range);
        calendarSwitch = (ViewHistoryCalendarSwitch) findViewById(R.id.view_calendar_switch);
        scrollView = (ScrollView) findViewById(R.id.history_scroll);
        emptyLayout = (RelativeLayout) findViewById(R.id.view_history_chart_empty);
        historyLayout = (LinearLayout) findViewById(R.id.layout_history);
        historyStatistics = (ViewHistoryStatistics) findViewById(R.id.history_statistic);
        trendView = (HistoryTrendView) findViewById(R.id.history_historyChart);
        histogramView = (ViewHistogram) findViewById(R.id.history_histogram);
        titleHistogram = (TextView) findViewById(R.id.history_histogram_title);
        textSummary1 = (TextView) findViewById(R.id.text_summary_1);
        textSummary2 = (TextView) findViewById(R.id.text_summary_2);
    }

    private void initListener() {
        /*切换温湿度*/
        typeSwitch.imageView_ic_btn_temp.setOnClickListener(v -> {
            // The switch visuals are updated on every tap, but the charts are redrawn only when
            // the series really changes.
            typeSwitch.switchToTemp();
            if (!isTemp) {
                //更新label状态
                isTemp = true;
                showHistory();
            }
        });

        typeSwitch.imageView_ic_btn_hum.setOnClickListener(v -> {
            typeSwitch.switchToHum();
            if (isTemp) {
                //更新label状态
                isTemp = false;
                showHistory();
            }
        });

        // 时间范围选择（天、周、月）
        rangeSelection.setViewTimeRangeSelectionListener(new ViewTimeRangeSelection.ViewTimeRangeSelectionListener() {

            public void onBtnDayClick() {
                // Each range button redraws only when the mode changes, so tapping the active
                // range does nothing.
                if (dateMode != 1) {
                    // The range types of ViewHistoryCalendarSwitch pair with dateMode 1, 2 and 3.
                    calendarSwitch.setRangeType(ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_DAY);
                    dateMode = 1;
                    showHistory();
                }
            }

            public void onBtnWeekClick() {
                if (dateMode != 2) {
                    calendarSwitch.setRangeType(ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_WEEK);
                    dateMode = 2;
                    showHistory();
                }
            }

            public void onBtnMonthClick() {
                if (dateMode != 3) {
                    calendarSwitch.setRangeType(ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_MONTH);
                    dateMode = 3;
                    showHistory();
                }
            }

        });

        // 日期切换（上一天、上一周、上一月按钮）
        calendarSwitch.btn_arrow_left.setOnClickListener(v -> {
            // The begin date of the previous range becomes the new current date, and the label is
            // then rebuilt for the current range type.
            DateRange dr = calendarSwitch.getPrevDatelineRange();
            calendarSwitch.setCurrentDate(dr.dateBegin);
            calendarSwitch.setTextByDatelineRangeType();
            showHistory();
        });

        // 日期切换（下一天、下一周、下一月按钮）
        calendarSwitch.btn_arrow_right.setOnClickListener(v -> {
            // Same as the left arrow, but steps forward one day, week or month.
            DateRange dr = calendarSwitch.getNextDatelineRange();
            calendarSwitch.setCurrentDate(dr.dateBegin);
            calendarSwitch.setTextByDatelineRangeType();
            showHistory();
        });

        // 显示日历对话框
        calendarSwitch.view_text_select.setOnClickListener(v -> showCalendarDialog());

        // Lets the trend chart receive horizontal drags inside the vertical ScrollView.
        trendView.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // On touch down the ScrollView is told not to steal the gesture; lifting the
                    // finger gives scrolling back.
                    scrollView.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    scrollView.requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // Returning false leaves the event unconsumed, so the chart's own touch handling still
            // runs.
            return false;
        });
    }

    private void initData() {
        address = getIntent().getStringExtra("address");
        // The device record comes from the local store by the address passed in the intent; its
        // sensor flags, interval and calibrations are used throughout.
        deviceBean = SimpleDB.getDevice(address);
        SimpleBluetoothManager.getInstance().registerBluetoothDataListener(this);//订阅蓝牙接收
        // Without internal or external humidity there is only a temperature series, so the switch
        // is hidden and isTemp stays true.
        if (!deviceBean.isHaveHum() && !deviceBean.isHaveExHum()) {
            typeSwitch.setVisibility(View.GONE);
        }
        // Cached history is drawn at once, before any connection, so the screen has content even
        // when the device is out of reach.
        historyBean = SimpleDB.getDeviceHistory(address);//获取缓存历史数据
        showHistory();
        if (SimpleBluetoothManager.getInstance().scanDevice.containsKey(address)) {//搜到该设备
            int rssi = SimpleBluetoothManager.getInstance().scanDevice.get(address).getRssi();
            // The connection is tried only at -85 or stronger; a weaker or missing scan result
            // just shows a status.
            if (rssi >= -85) {//rssi良好
                SimpleBluetoothManager.getInstance().connectBLE(address);
                statusText.setText(getString(R.string.device_settings_connecting_status));
                statusText.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
            } else {//rssi差
                statusText.setText(getString(R.string.device_settings_rssi_low_status));
                statusText.setBackgroundColor(getResources().getColor(R.color.statusNotfound));
            }
        } else {
            statusText.setText(getString(R.string.device_settings_notfound_status));
            statusText.setBackgroundColor(getResources().getColor(R.color.statusNotfound));
        }
    }

    /*返回主页面*/
    public void goBack(View view) {
        finish();
    }

    /*查看历史记录*/
    public void goHistory(View view) {
        Intent intent = new Intent(HistoryActivity.this, HistoryLogActivity.class);
        intent.putExtra("address", address);
        // The begin of the range on screen is passed in milliseconds, so the log screen opens at
        // the same period.
        intent.putExtra("time", calendarSwitch.getCurrentDatelineRange().dateBegin.getTime());//数据时间
        startActivity(intent);
    }

    /**
     * 显示日历窗口
     */
    private void showCalendarDialog() {
        // The calendar's limits come from the first and last temperature samples, so nothing is
        // shown without them.
        if (historyBean.getTempBeans().isEmpty()) {//无历史数据时无法确定日期范围
            return;
        }
        //Dialog
        Dialog dialog = new Dialog(this, R.style.NormalDialog);
        View v = View.inflate(this, R.layout.dialog_calendar, null);
        dialog.setContentView(v);

        //Calendar
        ViewCalendar c = (ViewCalendar) v.findViewById(R.id.view_calendar);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(historyBean.getTempBeans().get(0).getDateline());
        // Moves the earliest bound back to the start of the first sample's day, so that whole day
        // can be picked.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);//最早数据日期
        // The latest bound is the last sample's timestamp; samples are appended in time order, so
        // the final element is the newest.
        c.setDateTimeRange(cal.getTimeInMillis(), historyBean.getTempBeans().get(historyBean.getTempBeans().size() - 1).getDateline());//数据开始结束日期范围
        DateRange dr = calendarSwitch.getCurrentDatelineRange();//数据对象
        c.setDatelineRangeType(calendarSwitch.getRangeType());//数据类型，日，月，周
        c.setOrResetCalendarView(dr.dateBegin.getTime());

        //Dialog打开效果
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.NormalDialog);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();

        //Calendar Listener
        c.findViewById(R.id.button_confirm).setOnClickListener(v1 -> {
            // 指定的日期
            Date d = c.getSelectedDateBegin();
            // With no selection the current date stays as it is; the dialog closes in both cases.
            if (null != d) {
                calendarSwitch.setCurrentDate(d);
                calendarSwitch.setTextByDatelineRangeType();
                showHistory();
            }
            dialog.dismiss();
        });
        c.findViewById(R.id.button_cancel).setOnClickListener(v12 -> dialog.dismiss());
    }

    @Override
    public void onLeScanDataUpdate() {

    }

    @Override
    public void onConnectedStatusChanged(String address, boolean isConnected) {
        if (address != null && address.equals(this.address)) {
            if (isConnected) {
                statusText.setText(getString(R.string.device_settings_connected_status));
                statusText.setBackgroundColor(getResources().getColor(R.color.statusConnected));
                // Reading the configuration starts the transfer chain, which continues in
                // onCharacteristicRead when the fff1 result arrives.
                SimpleBluetoothManager.getInstance().readCfgData();
            } else {
                statusText.setText(R.string.device_settings_disconnected_status);
                statusText.setBackgroundColor(getResources().getColor(R.color.statusDisconnected));
            }
        }
    }

    @Override
    public void onCharacteristicRead(String address, String uuid, String value) {
        // Characteristics are matched by UUID prefix: fff1 carries the configuration, and fff6
        // carries history headers and content.
        if (uuid.startsWith("0000fff1")) {//基础信息
            statusText.setText(R.string.device_settings_loading_status);
            statusText.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
            //解析配置信息
            BluetoothDataParser.parseFcToDeviceData(deviceBean, value);
            SimpleDB.saveDevice(this.address, deviceBean);
            // Temperature is always requested first; humidity follows only after the temperature
            // series completes.
            isGetTemp = true;
            SimpleBluetoothManager.getInstance().writeGetTempHeader();//获取历史数据命令
        } else if (uuid.startsWith("0000fff6")) {//历史数据接收
            if (historyDataLen == 0) {//没有接收到历史数据长度
                // The first 8 hex characters are a little-endian 32-bit count, reordered byte by
                // byte; for example "2C010000" becomes "0000012C", which is 300 samples.
                String len = value.substring(6, 8) + value.substring(4, 6) + value.substring(2, 4) + value.substring(0, 2);
                historyDataLen = Integer.valueOf(len, 16);//接收到历史数据长度
                // A reported length of zero requests no content and ends the transfer.
                if (historyDataLen == 0) {
                    getHistoryDone();
                } else {
                    //每个完整包插值后为50条数据，计算需要接收的包数
                    dataCount = historyDataLen / 50;//完整包数
                    int a = historyDataLen % 50;//不足一个完整包的数据量
                    if ((a / 10) > 0) dataCount += 1;//大于10条数据则为一包数据
                    if (a % 10 > 0) dataCount += 1;//一包数据不足10条数据
                    historyBean.setSaveTime(System.currentTimeMillis());//历史数据接收时间
                    // Rounds the current time down to a whole interval to get the newest sample
                    // time. With a 60 s interval and 300 samples, the first sample is 299 minutes
                    // before that minute.
                    beginTime = System.currentTimeMillis() - System.currentTimeMillis() % (1000L * deviceBean.getInterval());//获取最新历史数据时间
                    beginTime -= (historyDataLen - 1) * deviceBean.getInterval() * 1000L;//最新历史数据时间减去历史数据时长就是历史数据开始时间
                    if (isGetTemp) {
                        SimpleBluetoothManager.getInstance().writeGetTempContent();//获取温度数据内容
                    } else {
                        SimpleBluetoothManager.getInstance().writeGetHumContent();//获取湿度数据内容
                    }
                }
            } else {
                if (isGetTemp) {
                    // A packet arriving after the list is already full is taken as the end of the
                    // temperature series.
                    if (tempBeans.size() == historyDataLen) {//温度数据已接收完成
                        historyDataLen = 0;
                        if (!deviceBean.isHaveHum() && !deviceBean.isHaveExHum()) {
                            getHistoryDone();
                        } else {
                            // historyDataLen was reset above, so the next fff6 packet is parsed as
                            // the humidity length header and beginTime is recomputed for that
                            // series.
                            isGetTemp = false;
                            SimpleBluetoothManager.getInstance().writeGetHumHeader();//写入获取历史湿度数据
                        }
                    } else {
                        // Decrementing before restoreData makes dataCount reach zero on the last
                        // packet, which switches restoreData to its raw branch.
                        dataCount -= 1;//获取每包数据
                        restoreData(tempBeans, value);
                        if (!deviceBean.isHaveHum() && !deviceBean.isHaveExHum()) {
                            // With a humidity series to follow, temperature fills 0-50% and
                            // humidity fills 50-100%; otherwise temperature alone runs to 100%.
                            showHistoryProgress(tempBeans.size() * 100.0 / historyDataLen);
                        } else {//有湿度数据则分别显示一半
                            showHistoryProgress(tempBeans.size() * 50.0 / historyDataLen);
                        }
                        // Once the count is reached the series is published and drawn, and the CRC
                        // command is written; the next fff6 packet then lands in the completed
                        // branch.
                        if (tempBeans.size() == historyDataLen) {//温度数据是否全部获取
                            historyBean.setTempBeans(tempBeans);
                            showHistory();
                            SimpleBluetoothManager.getInstance().writeGetTempCrc();
                        }
                    }
                } else {//湿度数据获取
                    if (humBeans.size() == historyDataLen) {//湿度数据已接收完成
                        // The humidity series is always the last one, so the transfer ends here.
                        historyDataLen = 0;
                        getHistoryDone();
                    } else {//常规操作，获取每包数据
                        dataCount -= 1;//获取每包数据
                        restoreData(humBeans, value);
                        // Humidity progress starts at 50 because the temperature series has
                        // already taken the first half.
                        showHistoryProgress(50 + humBeans.size() * 50.0 / historyDataLen);
                        if (humBeans.size() == historyDataLen) {//湿度数据是否全部获取
                            historyBean.setHumBeans(humBeans);
                            showHistory();
                            SimpleBluetoothManager.getInstance().writeGetHumCrc();
                        }
                    }
                }
            }
        }
    }

    private void getHistoryDone() {//温湿度数据接收完成
        // Saving happens after the link is closed and stores both series together with the save
        // time set when the length header arrived.
        SimpleBluetoothManager.getInstance().disconnectBLE();
        SimpleDB.saveDeviceHistory(this.address, historyBean);//写入历史数据到数据库
        statusText.setText(R.string.device_settings_connected_prepared_status);
        statusText.setBackgroundColor(getResources().getColor(R.color.statusConnectedPrepared));
    }

    @Override
    public void onCharacteristicWrite(String address, String uuid, String value) {

    }

    private void updateSummary() {
        // The sample count always uses the temperature list, even when humidity is on screen.
        String s1 = "* " + historyBean.getTempBeans().size()
                + " " + getResources().getString(R.string.history_samples)
                + " " + getResources().getString(R.string.history_saved);
        String s2 = "";
        // With no samples the save time is not formatted, leaving only the "last seen" label.
        if (historyBean.getTempBeans().size() > 0) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            s2 = df.format(historyBean.getSaveTime());
        }
        s2 = "* " + getString(R.string.last_seen) + " " + s2;
        textSummary1.setText(s1);
        textSummary2.setText(s2);
    }

    private void showHistoryProgress(double v) {//显示获取历史数据进度
        // The doubled percent sign survives String.format as a literal "%" after the value with
        // two decimals, for example "...12.50%".
        String text = getString(R.string.device_settings_loading_status) + " %.2f%%";
        statusText.setText(String.format(text, v));
    }

    private void showHistory() {//显示历史数据
        updateSummary();
        String tuString = SimpleTools.getTempUnit();//温度单位
        String unit = SimpleTools.getTemperatureUnitString(tuString);//温度单位显示字符串
        // The current day, week or month window; samples are kept when their second-truncated time
        // is at or after dateBegin and before dateEnd.
        DateRange dr = calendarSwitch.getCurrentDatelineRange();//数据对象
        List<HistoryValueBean> hvList = new ArrayList<>();
        if (isTemp) {//如果是温度
            for (int i = 0; i < historyBean.getTempBeans().size(); i++) {
                if (historyBean.getTempBeans().get(i).getDateline() / 1000 >= (dr.dateBegin.getTime() / 1000) &&//数据时间大于等于数据对象的开始日期
                        historyBean.getTempBeans().get(i).getDateline() / 1000 < (dr.dateEnd.getTime() / 1000)) {//数据时间小于数据对象的结束日期
                    hvList.add(historyBean.getTempBeans().get(i));
                }
            }
        } else {
            for (int i = 0; i < historyBean.getHumBeans().size(); i++) {
                if (historyBean.getHumBeans().get(i).getDateline() / 1000 >= (dr.dateBegin.getTime() / 1000) &&
                        historyBean.getHumBeans().get(i).getDateline() / 1000 < (dr.dateEnd.getTime() / 1000)) {
                    hvList.add(historyBean.getHumBeans().get(i));
                }
            }
        }

        // The calibration offset is chosen per series: the external probe's offset when one
        // exists, otherwise the internal temperature offset, and the humidity offset for humidity.
        int ca = 0;
        if (isTemp) {
            if (deviceBean.isHaveExTemp()) {
                ca = deviceBean.getExternalCa();
            } else {
                ca = deviceBean.getTempCa();
            }
        } else {
            ca = deviceBean.getHumCa();
        }

        // An empty window hides the charts and shows the empty placeholder, so the widgets never
        // receive an empty list.
        if (hvList.size() == 0) {//无数据
            historyLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            historyLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            if (isTemp) {
                // The sample interval is converted to milliseconds for the trend view, together
                // with the range, the mode and the calibration offset.
                trendView.setValue(unit, dr, ca, hvList, isTemp, dateMode, deviceBean.getInterval() * 1000);
                titleHistogram.setText(R.string.title_activity_history_distribution_temp);
                histogramView.setOrResetDataAndRender(tuString, dr, ca, hvList);
                historyStatistics.setDataList(unit, ca, hvList);
            } else {
                trendView.setValue("%RH", dr, ca, hvList, isTemp, dateMode, deviceBean.getInterval() * 1000);
                titleHistogram.setText(R.string.title_activity_history_distribution_hum);
                histogramView.setOrResetDataAndRender("%RH", dr, ca, hvList);
                historyStatistics.setDataList("%RH", ca, hvList);
            }
        }
    }

    private void restoreData(List<HistoryValueBean> bean, String value) {
        StringBuilder sb = new StringBuilder(value);
        // The final packet of a series whose remainder is not a multiple of 10 carries up to 10
        // raw values instead of interpolation pairs.
        if (dataCount == 0 && historyDataLen % 50 % 10 > 0) {//最后一包数据
            for (int i = 0; i < 10; i++) {
                int a = i * 4;
                String hex = sb.substring(a, a + 4);
                // A slot whose 4 hex characters are all zero is taken as empty and produces no
                // sample.
                if (!hex.equals("0000")) {//跳过空数据
                    String temp = hex.substring(2, 4) + hex.substring(0, 2);
                    // Each 4 hex characters are a little-endian 16-bit value cast to short, so
                    // "38FF" becomes 0xFF38, which is -200.
                    int t = Integer.valueOf(temp, 16).shortValue();//十六进制合成十进制数据
                    // Timestamps come from the list size, so each stored sample is one interval
                    // after the one before it.
                    long dateline = beginTime + (deviceBean.getInterval() * 1000L * bean.size());
                    HistoryValueBean hvB = new HistoryValueBean();
                    hvB.setValue(t);
                    hvB.setDateline(dateline);
                    bean.add(hvB);//解析得到的数据存储
                }
            }
        } else {
            // Other packets hold 5 pairs of start and end values; each pair with both halves
            // non-empty expands to 10 samples, so a full packet adds 50.
            for (int i = 0; i < 5; i++) {
                String hex1 = sb.substring(4 * i * 2, (i * 2 + 1) * 4);
                String hex2 = sb.substring((i * 2 + 1) * 4, (i * 2 + 2) * 4);
                if (!hex1.equals("0000") && !hex2.equals("0000")) {//首尾两个值均非空
                    String temp1 = hex1.substring(2, 4) + hex1.substring(0, 2);//低字节在前
                    String temp2 = hex2.substring(2, 4) + hex2.substring(0, 2);
                    int t1 = Integer.valueOf(temp1, 16).shortValue();
                    int t2 = Integer.valueOf(temp2, 16).shortValue();
                    // The block starts where the list currently ends, so consecutive pairs follow
                    // each other without gaps or overlaps.
                    insertData(bean, t1, t2, beginTime + (deviceBean.getInterval() * 1000L * bean.size()));//在两值之间插值生成数据并存储
                }
            }
        }
    }

    /**
     * The step is the integer-truncated difference divided by 9; for t1 = 200 and t2 = 210 the
     * step is 1, giving 200 through 208 and then exactly 210 as the tenth value.
     */
    private void insertData(List<HistoryValueBean> list, int t1, int t2, long beginTime) {//在首尾值之间线性插值生成10个数据
        int a = (t2 - t1) / 9;
        for (int i = 0; i < 10; i++) {
            HistoryValueBean bean = new HistoryValueBean();
            // Every one of the 10 samples is one interval after the previous one, beginning at the
            // block's start time.
            bean.setDateline(beginTime + deviceBean.getInterval() * 1000L * i);
            if (i == 0) {
                bean.setValue(t1);
            } else if (i == 9) {
                bean.setValue(t2);
            } else {
                bean.setValue(t1 + a * i);
            }
            list.add(bean);
        }
    }
}
