/*
 * Tests the history chart screen. Each test saves a device, fills a SensorStandIn with readings
 * and opens the chart through Home's row, then idles to let the download run. Checks cover what
 * SimpleDB holds after the transfer: the values and timestamps spaced one interval apart. They
 * also cover the day's statistics and histogram with the temperature offset applied, and the
 * writes sent when the screen is left mid-transfer. Period and calendar navigation over cached
 * history and the trend curve's control points are checked as well.
 */
package com.valbenia.minikeeper.activity;

import static com.valbenia.minikeeper.TestSupport.idle;
import static com.valbenia.minikeeper.TestSupport.row;
import static com.valbenia.minikeeper.TestSupport.saveDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.TestSupport;
import com.valbenia.minikeeper.bean.DeviceBean;
import com.valbenia.minikeeper.bean.HistoryBean;
import com.valbenia.minikeeper.bean.HistoryValueBean;
import com.valbenia.minikeeper.hosts.SensorStandIn;
import com.valbenia.minikeeper.utils.SimpleDB;
import com.valbenia.minikeeper.widget.ViewHistoryCalendarSwitch;
import com.valbenia.minikeeper.widget.ViewHistoryStatistics;
import com.valbenia.minikeeper.widget.trendview.ControlPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    /**
     * Two addresses allow one device set up with humidity and one without.
     */
    private static final String SPS = "E0:00:00:00:00:01";
    private static final String TPS = "E0:00:00:00:00:02";

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBluetoothManager();
    }

    /** A sensor holding n readings per series, each 10-reading run a straight line. */
    private static SensorStandIn sensor(String address, String name, int n) {
        // Temperature climbs by 9 per reading from -651, so reading 72 is -3. Humidity, added only
        // for "sps", climbs by 18 from 5000.
        SensorStandIn sensor = new SensorStandIn(address, name);
        for (int i = 0; i < n; i++) {
            sensor.tempHistory.add(-651 + 9 * i);
            if (name.equals("sps")) {
                sensor.humHistory.add(5000 + 18 * i);
            }
        }
        return sensor;
    }

    /** Opens the chart from Home's chart action, with the sensor advertising. */
    static ActivityController<HistoryActivity> openChart(String address, SensorStandIn sensor) {
        // Home is set up before the sensor advertises, and the idle lets its scan see the
        // advertisement.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        sensor.advertise(-60);
        idle(1000);
        // Assumes Home's list follows SimpleDB's device order; the loop walks to the matching
        // address and would run past the end if it were absent.
        List<DeviceBean> devices = SimpleDB.getDeviceList();
        int position = 0;
        while (!devices.get(position).getAddress().equals(address)) {
            position++;
        }
        // The row's diagram action starts HistoryActivity, whose intent is captured; Home is
        // paused before the chart is built.
        row(home.get().findViewById(R.id.list_device), position).findViewById(R.id.layout_diagram).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        home.pause();
        return Robolectric.buildActivity(HistoryActivity.class, intent).setup();
    }

    private static long alignedNow(int interval) {
        // Rounds down to a whole interval: with interval 60 and now at 125 500 ms, 125 500 % 60
        // 000 is 5 500, giving 120 000.
        long now = System.currentTimeMillis();
        return now - now % (interval * 1000L);
    }

    private static String stat(HistoryActivity chart, int which) {
        ViewHistoryStatistics stats = chart.findViewById(R.id.history_statistic);
        // 0, 1 and 2 pick the left, centre and right items; the asserts below read them as
        // average, maximum and minimum.
        View item = which == 0 ? stats.ItemLeft : which == 1 ? stats.ItemCenter : stats.ItemRight;
        return ((TextView) item.findViewById(R.id.text_value)).getText().toString();
    }

    @Test
    public void historyIsDownloadedDecodedSavedAndShown() {
        saveDevice(SPS, "Kitchen");
        SensorStandIn sensor = sensor(SPS, "sps", 73);
        sensor.tempCa = 50;
        HistoryActivity chart = openChart(SPS, sensor).get();
        TextView status = chart.findViewById(R.id.history_tv_status);
        // Nothing is cached yet, so the empty chart shows until the download saves readings.
        assertEquals(View.VISIBLE, chart.findViewById(R.id.view_history_chart_empty).getVisibility());
        // The humidity tab is open while the transfer runs.
        chart.findViewById(R.id.ic_btn_hum).performClick();

        // The app stamps the newest reading during the transfer. Taking the aligned minute both
        // before and after allows for a minute boundary passing while idling.
        long before = alignedNow(60);
        idle(1000);
        // After one second the transfer is still running; five more seconds complete it and the
        // app disconnects.
        assertTrue(status.getText().toString().startsWith("Loading"));
        idle(5000);
        long after = alignedNow(60);
        assertEquals("History is up to date", status.getText().toString());
        assertFalse(sensor.isConnected());

        HistoryBean saved = SimpleDB.getDeviceHistory(SPS);
        // Readings are stored raw and oldest first, without the 50 temperature offset.
        assertEquals(73, saved.getTempBeans().size());
        assertEquals(73, saved.getHumBeans().size());
        for (int i = 0; i < 73; i++) {
            assertEquals(-651 + 9 * i, saved.getTempBeans().get(i).getValue());
            assertEquals(5000 + 18 * i, saved.getHumBeans().get(i).getValue());
        }
        long newest = saved.getTempBeans().get(72).getDateline();
        assertTrue(newest == before || newest == after);
        // 73 readings a minute apart put the oldest 72 minutes before the newest.
        assertEquals(newest - 72 * 60000L, saved.getTempBeans().get(0).getDateline());
        assertEquals(60000L, saved.getHumBeans().get(1).getDateline() - saved.getHumBeans().get(0).getDateline());

        // Statistics of today's readings, with the sensor's temperature offset.
        ViewHistoryCalendarSwitch day = chart.findViewById(R.id.view_calendar_switch);
        // Only readings at or after the start of the displayed day count, since 72 minutes back
        // may cross midnight.
        long begin = day.getCurrentDatelineRange().dateBegin.getTime();
        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        int maxHum = Integer.MIN_VALUE;
        for (int i = 0; i < 73; i++) {
            if (saved.getTempBeans().get(i).getDateline() >= begin) {
                max = Math.max(max, saved.getTempBeans().get(i).getValue());
                min = Math.min(min, saved.getTempBeans().get(i).getValue());
                maxHum = Math.max(maxHum, saved.getHumBeans().get(i).getValue());
            }
        }
        assertEquals(View.VISIBLE, chart.findViewById(R.id.layout_history).getVisibility());
        assertEquals("Humidity distribution", ((TextView) chart.findViewById(R.id.history_histogram_title)).getText().toString());
        assertEquals(String.format(Locale.ENGLISH, "%.2f", maxHum / 100.0), stat(chart, 1));

        chart.findViewById(R.id.ic_btn_temp).performClick();
        // Temperature statistics add the offset of 50 hundredths, so a raw maximum of -3 shows as
        // 0.47. Humidity statistics carry no offset, since this test sets none.
        assertEquals(String.format(Locale.ENGLISH, "%.2f", (max + 50) / 100.0), stat(chart, 1));
        assertEquals(String.format(Locale.ENGLISH, "%.2f", (min + 50) / 100.0), stat(chart, 2));
        assertEquals("* 73 samples saved", ((TextView) chart.findViewById(R.id.text_summary_1)).getText().toString());
    }

    @Test
    public void theTrendCurveFollowsASteadySlopeAndLevelsOffOnlyAtTurns() {
        // Three points lie on one straight line, and the middle point's control points stay on it,
        // 5 below and 5 above its y of 20.
        List<ControlPoint> falling = ControlPoint.getControlPointList(Arrays.asList(
                new PointF(0, 0), new PointF(40, 20), new PointF(80, 40)));
        assertEquals(15f, falling.get(1).getConPoint1().y, 1e-3);
        assertEquals(25f, falling.get(1).getConPoint2().y, 1e-3);
        // At a turning point both control points take the middle point's y, giving a flat tangent.
        List<ControlPoint> peak = ControlPoint.getControlPointList(Arrays.asList(
                new PointF(0, 40), new PointF(40, 0), new PointF(80, 40)));
        assertEquals(0f, peak.get(1).getConPoint1().y, 1e-3);
        assertEquals(0f, peak.get(1).getConPoint2().y, 1e-3);
    }

    @Test
    public void temperatureOnlySensorSkipsHumidityAndHidesTheSwitch() {
        // The bean from saveDevice is changed and saved again, so the chart reads a device without
        // humidity.
        DeviceBean bean = saveDevice(TPS, "Car");
        bean.setHaveHum(false);
        SimpleDB.saveDevice(TPS, bean);
        SensorStandIn sensor = sensor(TPS, "tps", 60);
        HistoryActivity chart = openChart(TPS, sensor).get();
        idle(5000);
        // The type switch is hidden and only temperature is fetched; the write log holds "fff8:07"
        // but never "fff8:04".
        assertEquals(View.GONE, chart.findViewById(R.id.view_type_switch).getVisibility());
        assertEquals(60, SimpleDB.getDeviceHistory(TPS).getTempBeans().size());
        assertEquals(-651 + 9 * 59, SimpleDB.getDeviceHistory(TPS).getTempBeans().get(59).getValue());
        assertTrue(SimpleDB.getDeviceHistory(TPS).getHumBeans().isEmpty());
        assertFalse(sensor.writes.contains("fff8:04"));
        assertTrue(sensor.writes.contains("fff8:07"));
    }

    @Test
    public void leavingDuringATransferSendsTheCrcBeforeDisconnecting() {
        saveDevice(SPS, "Kitchen");
        // 120 readings keep the transfer running past the one-second idle.
        SensorStandIn sensor = sensor(SPS, "sps", 120);
        ActivityController<HistoryActivity> chart = openChart(SPS, sensor);
        idle(1000);
        assertTrue(sensor.writes.contains("fff8:01"));
        // Tearing the activity down mid-transfer must still end the write log with "fff8:07" then
        // "fff9:06" and leave the sensor disconnected.
        chart.pause().stop().destroy();
        idle(1000);
        List<String> writes = sensor.writes;
        assertEquals("fff8:07", writes.get(writes.size() - 2));
        assertEquals("fff9:06", writes.get(writes.size() - 1));
        assertFalse(sensor.isConnected());
    }

    @Test
    public void cachedHistoryShowsAtOnceAndPeriodsCalendarAndSwitchFilterIt() {
        // Five cached readings sit three days before midnight, a minute before midnight, at
        // midnight, an hour after and a day after. Their temperatures rise from 1000 to 4000 and
        // humidity from 4000 to 8000.
        DeviceBean bean = saveDevice(SPS, "Kitchen");
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long midnight = today.getTimeInMillis();
        HistoryBean history = new HistoryBean();
        long[] times = {midnight - 3 * 86400000L, midnight - 60000, midnight, midnight + 3600000, midnight + 86400000L};
        int[] temps = {1000, 1500, 2000, 3000, 4000};
        for (int i = 0; i < times.length; i++) {
            HistoryValueBean temp = new HistoryValueBean();
            temp.setDateline(times[i]);
            temp.setValue(temps[i]);
            history.getTempBeans().add(temp);
            HistoryValueBean hum = new HistoryValueBean();
            hum.setDateline(times[i]);
            hum.setValue(4000 + i * 1000);
            history.getHumBeans().add(hum);
        }
        SimpleDB.saveDeviceHistory(SPS, history);
        // The sensor holds no readings: its count of 0 ends the transfer and the cache stays.
        SensorStandIn sensor = new SensorStandIn(SPS, "sps");
        // Cached history is drawn at once; the transfer finishes with nothing new and leaves the
        // five readings as they are.
        HistoryActivity chart = openChart(SPS, sensor).get();
        idle(5000);
        assertEquals("History is up to date", ((TextView) chart.findViewById(R.id.history_tv_status)).getText().toString());
        assertFalse(sensor.isConnected());

        // Today holds the readings at 00:00 and 01:00; the one a minute before midnight is yesterday's.
        assertEquals("25.00", stat(chart, 0));
        // Today's values are 2000 and 3000, giving an average of 25.00, a maximum of 30.00 and a
        // minimum of 20.00.
        assertEquals("30.00", stat(chart, 1));
        assertEquals("20.00", stat(chart, 2));
        // The histogram takes the same two readings: today's midnight one and not tomorrow's.
        LinearLayout lower = chart.findViewById(R.id.layout_label_x_1);
        LinearLayout upper = chart.findViewById(R.id.layout_label_x_2);
        // The lower label row starts at the minimum, and the upper row has the maximum at child 8.
        assertEquals("20.00", ((TextView) lower.getChildAt(0)).getText().toString());
        assertEquals("30.00", ((TextView) upper.getChildAt(8)).getText().toString());
        // One day back leaves only 1500, so maximum and minimum are both 15.00. Two days back has
        // no readings, since the oldest is three days old, so the empty view shows.
        chart.findViewById(R.id.btn_arrow_left).performClick();
        assertEquals("15.00", stat(chart, 1));
        assertEquals("15.00", stat(chart, 2));
        chart.findViewById(R.id.btn_arrow_left).performClick();
        assertEquals(View.VISIBLE, chart.findViewById(R.id.view_history_chart_empty).getVisibility());
        // Two steps forward return to today.
        chart.findViewById(R.id.btn_arrow_right).performClick();
        chart.findViewById(R.id.btn_arrow_right).performClick();
        assertEquals("30.00", stat(chart, 1));

        // The month tab switches the range type, and the day button restores the day range before
        // the calendar step.
        chart.findViewById(R.id.text_month).performClick();
        ViewHistoryCalendarSwitch period = chart.findViewById(R.id.view_calendar_switch);
        assertEquals(ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_MONTH, period.getRangeType());
        chart.findViewById(R.id.btn_day).performClick();

        // Today's humidity values are 6000 and 7000, averaging 65.00 with no offset.
        chart.findViewById(R.id.ic_btn_hum).performClick();
        assertEquals("65.00", stat(chart, 0));
        chart.findViewById(R.id.ic_btn_temp).performClick();

        // The calendar dialog picks yesterday.
        chart.findViewById(R.id.text_select).performClick();
        View calendar = ShadowDialog.getLatestDialog().findViewById(R.id.view_calendar);
        androidx.recyclerview.widget.RecyclerView days = calendar.findViewById(R.id.recyclerView);
        // When yesterday falls in the previous month, the calendar is paged back and its day list
        // looked up again.
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(midnight - 60000);
        if (yesterday.get(Calendar.MONTH) != today.get(Calendar.MONTH)) {
            calendar.findViewById(R.id.view_touch_month_prev).performClick();
            days = calendar.findViewById(R.id.recyclerView);
        }
        // The cells before day 1 are counted as the item count minus the days in the month.
        // Yesterday's cell is that count plus its day minus 1, so 3 leading cells and day 14 give
        // index 16.
        int blanks = days.getAdapter().getItemCount() - yesterday.getActualMaximum(Calendar.DAY_OF_MONTH);
        row(days, blanks + yesterday.get(Calendar.DAY_OF_MONTH) - 1).performClick();
        calendar.findViewById(R.id.button_confirm).performClick();
        // Milliseconds are dropped before comparing; the range must begin at yesterday's midnight,
        // the day holding the 1500 reading.
        assertEquals(midnight - 86400000L, period.getCurrentDatelineRange().dateBegin.getTime() / 1000 * 1000);
        assertEquals("15.00", stat(chart, 1));
    }
}
