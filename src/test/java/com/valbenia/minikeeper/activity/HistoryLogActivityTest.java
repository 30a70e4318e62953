/*
 * Tests the history log list and the CSV export, both reached from the chart. The device has
 * offsets of +50 for temperature and -100 for humidity, with readings at 00:10, 00:20 and 00:30
 * today and at the next midnight. The log is checked for its day filter, newest-first order, unit
 * conversion, trend arrows and remarks that survive reopening. The export is checked for its share
 * chooser, the file's name, encoding and columns, deletion after the chooser returns, and swapping
 * a reversed period.
 */
package com.valbenia.minikeeper.activity;

import static com.valbenia.minikeeper.TestSupport.row;
import static com.valbenia.minikeeper.TestSupport.saveDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.TestSupport;
import com.valbenia.minikeeper.bean.DeviceBean;
import com.valbenia.minikeeper.bean.HistoryBean;
import com.valbenia.minikeeper.bean.HistoryValueBean;
import com.valbenia.minikeeper.utils.SimpleDB;
import com.valbenia.minikeeper.utils.SimpleTools;
import com.valbenia.minikeeper.widget.ViewHistoryCalendarSwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/** The history log and its export, reached from the chart's log button. */
@RunWith(RobolectricTestRunner.class)
public class HistoryLogActivityTest {
    /**
     * The same address keys the saved device and its history; no sensor advertises in these tests.
     */
    private static final String ADDRESS = "F0:00:00:00:00:01";
    private long midnight;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBluetoothManager();
        // FileProvider keeps its paths in a static cache; each test has its own files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The bean from saveDevice gets offsets and is saved again, so each reading shown or
        // exported is shifted: 2000 becomes 20.50 and humidity 5000 becomes 49.00.
        DeviceBean bean = saveDevice(ADDRESS, "Kitchen");
        bean.setTempCa(50);
        bean.setHumCa(-100);
        SimpleDB.saveDevice(ADDRESS, bean);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        midnight = today.getTimeInMillis();
        HistoryBean history = new HistoryBean();
        int[] temps = {2000, 2100, 2050, 3000};
        int[] hums = {5000, 5000, 5100, 6000};
        // The last reading lands exactly on the next midnight, so it belongs to tomorrow and stays
        // out of today's log.
        long[] minutes = {10, 20, 30, 24 * 60};
        for (int i = 0; i < temps.length; i++) {
            history.getTempBeans().add(value(midnight + minutes[i] * 60000, temps[i]));
            history.getHumBeans().add(value(midnight + minutes[i] * 60000, hums[i]));
        }
        SimpleDB.saveDeviceHistory(ADDRESS, history);
    }

    private static HistoryValueBean value(long time, int value) {
        HistoryValueBean bean = new HistoryValueBean();
        bean.setDateline(time);
        bean.setValue(value);
        return bean;
    }

    /** Opens the log from the chart's log button. */
    private static HistoryLogActivity openLog() {
        // The chart is built straight from an address extra, without Home. goHistory with a null
        // view starts the log, whose captured intent builds the log screen.
        HistoryActivity chart = Robolectric.buildActivity(HistoryActivity.class,
                new Intent().putExtra("address", ADDRESS)).setup().get();
        chart.goHistory(null);
        Intent intent = shadowOf(chart).getNextStartedActivity();
        return Robolectric.buildActivity(HistoryLogActivity.class, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int imageRes(View root, int id) {
        // Reads the resource id the image's drawable was created from, so icons can be compared
        // with mipmap ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void logListsThePeriodNewestFirstCalibratedWithTrendsAndKeepsRemarks() {
        // With °F, the 00:30 reading's calibrated 21.00 °C reads 69.80, and its humidity of 5100 −
        // 100 reads 50.00.
        SimpleTools.saveTempUnit("F");
        HistoryLogActivity log = openLog();
        RecyclerView list = log.findViewById(R.id.history_logger_list);
        // Three readings fall in today; tomorrow's is left out.
        assertEquals(3, list.getAdapter().getItemCount());
        View newest = row(list, 0);
        assertEquals("00:30", text(newest, R.id.history_logger_tv_time));
        assertEquals("69.80", text(newest, R.id.history_logger_tv_temp));
        assertEquals("\u2109", text(newest, R.id.history_logger_tv_temp_unit));
        assertEquals("50.00", text(newest, R.id.history_logger_tv_hum));
        // Each arrow compares a row with the older row below it. 21.00 is below 21.50, so
        // temperature points down, and humidity rose from 49.00 to 50.00, so it points up. The
        // oldest row has nothing to compare with, so its arrow is invisible.
        assertEquals(R.mipmap.ic_history_log_arrow_down, imageRes(newest, R.id.history_logger_temp_trend));
        assertEquals(R.mipmap.ic_history_log_arrow_up, imageRes(newest, R.id.history_logger_hum_trend));
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.history_logger_temp_trend).getVisibility());

        // Saving a remark swaps that row's edit icon for the mark icon.
        row(list, 1).findViewById(R.id.history_logger_iv_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_remarks)).setText("door open");
        dialog.findViewById(R.id.tv_remarks_confirm).performClick();
        assertEquals(R.mipmap.ic_history_log_mark, imageRes(row(list, 1), R.id.history_logger_iv_edit));

        // Tomorrow holds only the 3000 reading, and 30.50 °C is 86.90 °F.
        log.findViewById(R.id.btn_arrow_right).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("86.90", text(row(list, 0), R.id.history_logger_tv_temp));
        // Two steps back reach yesterday, which has no readings.
        log.findViewById(R.id.btn_arrow_left).performClick();
        log.findViewById(R.id.btn_arrow_left).performClick();
        assertEquals(0, list.getAdapter().getItemViewType(0));

        // A fresh log reads the remark back from storage, both as the icon and as the dialog's
        // starting text.
        HistoryLogActivity again = openLog();
        View remarked = row(again.findViewById(R.id.history_logger_list), 1);
        assertEquals(R.mipmap.ic_history_log_mark, imageRes(remarked, R.id.history_logger_iv_edit));
        remarked.findViewById(R.id.history_logger_iv_edit).performClick();
        assertEquals("door open", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_remarks)).getText().toString());
    }

    @Test
    public void withNoHistoryTheLogAndExportDateTapsOpenNothing() {
        // An empty history replaces the one setUp saved.
        SimpleDB.saveDeviceHistory(ADDRESS, new HistoryBean());
        HistoryLogActivity log = openLog();
        ((ViewHistoryCalendarSwitch) log.findViewById(R.id.history_logger_calendar_switch)).view_text_select.performClick();
        log.goExport(null);
        HistoryExportActivity export = Robolectric.buildActivity(HistoryExportActivity.class,
                shadowOf(log).getNextStartedActivity()).setup().get();
        ((ViewHistoryCalendarSwitch) export.findViewById(R.id.view_calendar_switch_from)).lay_out_text.performClick();
        ((ViewHistoryCalendarSwitch) export.findViewById(R.id.view_calendar_switch_to)).lay_out_text.performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void exportOffersTheFileToAShareTargetAndDeletesItWhenTheChooserReturns() throws Exception {
        // Registers one app for ACTION_SEND of any type, so the chooser has a target to offer.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "org.share.target";
        target.activityInfo.name = "org.share.target.SendActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), target);

        HistoryLogActivity log = openLog();
        log.goExport(null);
        Intent intent = shadowOf(log).getNextStartedActivity();
        HistoryExportActivity export = Robolectric.buildActivity(HistoryExportActivity.class, intent).setup().get();
        // Export writes the file, then starts a chooser wrapping ACTION_SEND, with the file as a
        // content URI from the app's FileProvider.
        export.export(null);

        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.valbenia.minikeeper.fileprovider", uri.getAuthority());
        // The file name joins the place name with the period's first and last day, which here are
        // both today.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(midnight));
        String name = "Kitchen_log_from_" + day + "_to_" + day + ".csv";
        assertTrue(uri.getPath().endsWith(name));
        File file = new File(export.getExternalFilesDir("csvFiles"), name);
        assertTrue(file.exists());

        // The chooser's result triggers deletion of the exported file.
        shadowOf(export).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(!file.exists());
    }

    @Test
    public void exportFileIsUtf16LeTabSeparatedCalibratedAndItsPeriodsSwapWhenReversed() throws Exception {
        // beginTime sets both period ends to today; the from end is then moved to tomorrow, after
        // the to end.
        HistoryExportActivity export = Robolectric.buildActivity(HistoryExportActivity.class,
                new Intent().putExtra("address", ADDRESS).putExtra("beginTime", midnight)).setup().get();
        ViewHistoryCalendarSwitch from = export.findViewById(R.id.view_calendar_switch_from);
        from.setCurrentDate(new Date(midnight + 86400000L));
        export.export(null);
        // No app here takes the file, so the progress is taken down.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The reversed ends are swapped, so the file name runs from today to tomorrow.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String name = "Kitchen_log_from_" + day.format(new Date(midnight)) + "_to_"
                + day.format(new Date(midnight + 86400000L)) + ".csv";
        byte[] bytes = Files.readAllBytes(new File(export.getExternalFilesDir("csvFiles"), name).toPath());
        // The file opens with a UTF-16LE byte order mark, and the text after it is decoded as
        // UTF-16LE.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xFE, bytes[1]);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Rows run oldest first, one per reading across both days, tab separated and calibrated,
        // in °C with two decimals.
        String expected = "Time\tTemperature(C)\tHumidity(%RH)\n"
                + time.format(new Date(midnight + 10 * 60000)) + "\t20.50\t49.00\n"
                + time.format(new Date(midnight + 20 * 60000)) + "\t21.50\t49.00\n"
                + time.format(new Date(midnight + 30 * 60000)) + "\t21.00\t50.00\n"
                + time.format(new Date(midnight + 24 * 3600000L)) + "\t30.50\t59.00\n";
        assertEquals(expected, new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE));

        DeviceBean bean = SimpleDB.getDevice(ADDRESS);
        // Without humidity the humidity column is left out, and the slash in the place name
        // becomes an underscore in the file name.
        bean.setHaveHum(false);
        bean.setPlaceName("Shed/Garage");
        SimpleDB.saveDevice(ADDRESS, bean);
        // The column is headed in °F, and 20.50 °C is 68.90 °F.
        SimpleTools.saveTempUnit("F");
        HistoryExportActivity tempOnly = Robolectric.buildActivity(HistoryExportActivity.class,
                new Intent().putExtra("address", ADDRESS).putExtra("beginTime", midnight)).setup().get();
        // Both ends are today here, so only today's three readings are exported.
        tempOnly.export(null);
        String single = "Shed_Garage_log_from_" + day.format(new Date(midnight)) + "_to_" + day.format(new Date(midnight)) + ".csv";
        bytes = Files.readAllBytes(new File(export.getExternalFilesDir("csvFiles"), single).toPath());
        assertEquals("Time\tTemperature(F)\n"
                        + time.format(new Date(midnight + 10 * 60000)) + "\t68.90\n"
                        + time.format(new Date(midnight + 20 * 60000)) + "\t70.70\n"
                        + time.format(new Date(midnight + 30 * 60000)) + "\t69.80\n",
                new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE));
    }
}
