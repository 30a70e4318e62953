/*
 * Drives the device settings screen end to end under Robolectric. Each test saves a device named
 * "Kitchen" and opens settings through Home's list row, so the screen gets the intent Home builds.
 * Each test then checks both what the SensorStandIn records (its offsets, interval and list of
 * writes) and what SimpleDB stores. Sensor reads and writes complete only while the looper idles,
 * so each step that reaches the sensor is followed by idle before asserting. The tests cover
 * reading the config, calibration input rules, the name dialog, alert thresholds, the interval
 * picker, refused connections and clearing history.
 */
package com.valbenia.minikeeper.activity;

import static com.valbenia.minikeeper.TestSupport.idle;
import static com.valbenia.minikeeper.TestSupport.row;
import static com.valbenia.minikeeper.TestSupport.saveDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.jaygoo.widget.RangeSeekBar;
import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.TestSupport;
import com.valbenia.minikeeper.bean.DeviceBean;
import com.valbenia.minikeeper.bean.HistoryBean;
import com.valbenia.minikeeper.bean.HistoryValueBean;
import com.valbenia.minikeeper.hosts.SensorStandIn;
import com.valbenia.minikeeper.utils.SimpleDB;
import com.valbenia.minikeeper.utils.SimpleTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsActivityTest {
    /**
     * The saved device and the sensor share this address, so Home's scan matches the advertiser to
     * the stored row.
     */
    private static final String ADDRESS = "D0:00:00:00:00:01";
    private SensorStandIn sensor;

    @Before
    public void setUp() throws Exception {
        // Clears Bluetooth state left by an earlier test, so each test starts unconnected with
        // only "Kitchen" stored.
        TestSupport.resetBluetoothManager();
        saveDevice(ADDRESS, "Kitchen");
        sensor = new SensorStandIn(ADDRESS, "sps");
    }

    /** Opens device settings from Home's settings action, the sensor advertising at the given RSSI. */
    private DeviceSettingsActivity open(int rssi) {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // An rssi of 0 means the sensor never advertises, which the missing-sensor case relies on.
        if (rssi != 0) {
            sensor.advertise(rssi);
        }
        // Gives Home's scan a second to pick up the advertisement before the row is clicked.
        idle(1000);
        // Row 0 is the only saved device; its settings action starts DeviceSettingsActivity, and
        // the intent is captured rather than launched.
        row(home.findViewById(R.id.list_device), 0).findViewById(R.id.layout_setting).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Home pauses (and saves its scanned devices) before the next screen is created.
        controller.pause();
        return Robolectric.buildActivity(DeviceSettingsActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text and then fires Done, the action the screen commits on; the idle lets any
     * resulting write reach the sensor before the caller asserts.
     */
    private static void type(Activity activity, int id, String value) {
        EditText edit = activity.findViewById(id);
        edit.setText(value);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(1000);
    }

    /**
     * Maps a value to an x position with an inset of a quarter of the height at each end, scaled
     * linearly across the rest. On a bar 400 wide and 40 high, 28 on -30..125 lands at 10 + 380 ×
     * 58/155 ≈ 152.2. Only a down at the start value and an up at the end value are sent, with no
     * moves between them.
     */
    private static void drag(RangeSeekBar bar, float from, float to, float min, float max) {
        float r = bar.getHeight() / 4f;
        float span = bar.getWidth() - 2 * r;
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r + span * (from - min) / (max - min), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, r + span * (to - min) / (max - min), y, 0));
    }

    @Test
    public void configIsReadThenCalibrationIsWrittenAndLocalSettingsAreSaved() {
        // Once the config is read, -120 shows as -1.20 and 120 seconds shows as 2min.
        sensor.humCa = -120;
        sensor.interval = 120;
        DeviceSettingsActivity settings = open(-60);
        // Until the read completes, the status says connecting and calibration input stays
        // disabled.
        assertEquals("Connecting…", text(settings, R.id.text_status));
        assertFalse(settings.findViewById(R.id.text_input_calibration_temp).isEnabled());

        idle(1000);
        assertEquals("Settings read", text(settings, R.id.text_status));
        assertTrue(settings.findViewById(R.id.text_input_calibration_temp).isEnabled());
        assertEquals("2min", text(settings, R.id.text_interval_value));
        assertEquals("1.2.0", text(settings, R.id.text_version_value));
        assertEquals("-1.20", text(settings, R.id.text_input_calibration_hum));

        // 1.5 °C reaches the sensor and the local record as hundredths, 150, and the live
        // temperature shown now includes the offset.
        type(settings, R.id.text_input_calibration_temp, "1.5");
        assertEquals(150, sensor.tempCa);
        assertEquals(150, SimpleDB.getDevice(ADDRESS).getTempCa());
        assertEquals("24.95\u2103", text(settings, R.id.text_value_realtime_temp));
        // A second Done with the same value must add no write.
        int writes = sensor.writes.size();
        type(settings, R.id.text_input_calibration_temp, "1.5");
        assertEquals(writes, sensor.writes.size());

        // An empty name is rejected and the stored name stays; a non-empty one is stored and
        // shown.
        settings.findViewById(R.id.rl_item_name).performClick();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.et_setting_place_name)).setText("");
        nameDialog.findViewById(R.id.tv_setting_place_name_confirm).performClick();
        assertEquals("Kitchen", SimpleDB.getDevice(ADDRESS).getPlaceName());
        settings.findViewById(R.id.rl_item_name).performClick();
        nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.et_setting_place_name)).setText("Garage");
        nameDialog.findViewById(R.id.tv_setting_place_name_confirm).performClick();
        assertEquals("Garage", SimpleDB.getDevice(ADDRESS).getPlaceName());
        assertEquals("Garage", text(settings, R.id.text_name_value));

        // Each drag moves one thumb. The asserts expect the moved thumbs at 35 and 10 and the
        // untouched ones at 18 and 80. All four values and the temperature switch reach SimpleDB
        // with no confirm step.
        drag(settings.findViewById(R.id.seekBar_temp), 28, 35, -30, 125);
        drag(settings.findViewById(R.id.seekBar_hum), 30, 10, 0, 100);
        ((Switch) settings.findViewById(R.id.switch_alert_temp)).setChecked(true);
        DeviceBean saved = SimpleDB.getDevice(ADDRESS);
        assertEquals(18, saved.getLowTemp());
        assertEquals(35, saved.getHighTemp());
        assertEquals(10, saved.getLowHum());
        assertEquals(80, saved.getHighHum());
        assertTrue(saved.isTempSwitch());
        assertFalse(saved.isHumSwitch());
        assertEquals("Max:35\u2103", text(settings, R.id.text_seek_max_value_temp));

        // Back must hand RESULT_OK to the caller.
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void intervalScreenChecksTheCurrentIntervalAndTheTappedOneIsWritten() {
        // The sensor's interval is left unset here, and the picker request carries 60.
        DeviceSettingsActivity settings = open(-60);
        idle(1000);
        // The interval item asks for confirmation first; its positive button starts the picker
        // screen.
        settings.findViewById(R.id.rl_item_interval).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent request = shadowOf(settings).getNextStartedActivity();
        assertEquals(60, request.getIntExtra("interval", 0));

        // The picker is built from the captured request, so it sees the interval the settings
        // screen passed.
        DeviceSetIntervalActivity screen = Robolectric.buildActivity(DeviceSetIntervalActivity.class, request).setup().get();
        androidx.recyclerview.widget.RecyclerView list = screen.findViewById(R.id.rv_interval);
        // There are seven choices; the 60-second one at index 2 is checked and index 0 reads 10s.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("1min", ((TextView) row(list, 2).findViewById(R.id.tv_language_name)).getText().toString());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.iv_language_check).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.iv_language_check).getVisibility());
        assertEquals("10s", ((TextView) row(list, 0).findViewById(R.id.tv_language_name)).getText().toString());
        // Tapping index 4 finishes the picker at once with RESULT_OK. Its result intent is then
        // handed back to settings, which writes 300 seconds and shows 5min.
        row(list, 4).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        idle(1000);
        assertEquals(300, sensor.interval);
        assertEquals("5min", text(settings, R.id.text_interval_value));
    }

    @Test
    public void weakSignalOrMissingSensorShowsWhyAndDoesNotConnect() throws Exception {
        // At -86 the screen refuses to connect and keeps the interval item disabled.
        DeviceSettingsActivity weak = open(-86);
        idle(1000);
        assertEquals("Signal too weak, move closer", text(weak, R.id.text_status));
        assertFalse(sensor.isConnected());
        assertFalse(weak.findViewById(R.id.rl_item_interval).isEnabled());

        // Resetting drops the earlier advertisement, so the second open finds no sensor at all.
        TestSupport.resetBluetoothManager();
        DeviceSettingsActivity missing = open(0);
        idle(1000);
        assertEquals("Sensor not found", text(missing, R.id.text_status));
        assertFalse(sensor.isConnected());
    }

    @Test
    public void calibrationIsScaledFromFahrenheitClampedAndTakesNonNumbersAsZero() {
        // With °F chosen, 3.6 °F is 2 °C, so 200 is written and the field shows the value back in
        // °F.
        SimpleTools.saveTempUnit("F");
        DeviceSettingsActivity settings = open(-60);
        idle(1000);
        type(settings, R.id.text_input_calibration_temp, "3.6");
        assertEquals(200, sensor.tempCa);
        // The field shows the offset in °F, and Done on it unchanged writes nothing.
        EditText field = settings.findViewById(R.id.text_input_calibration_temp);
        assertEquals("3.60", field.getText().toString());
        int writes = sensor.writes.size();
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(1000);
        assertEquals(writes, sensor.writes.size());
        // 200 °F is out of range and is clamped to 5000; -70 for humidity is clamped to -5000.
        type(settings, R.id.text_input_calibration_temp, "200");
        assertEquals(5000, sensor.tempCa);
        type(settings, R.id.text_input_calibration_hum, "-70");
        assertEquals(-5000, sensor.humCa);
        // Text that is not a number counts as 0, which is written to the sensor and saved locally.
        type(settings, R.id.text_input_calibration_hum, "abc");
        assertEquals(0, sensor.humCa);
        assertEquals(0, SimpleDB.getDevice(ADDRESS).getHumCa());
    }

    @Test
    public void externalProbeCalibrationGoesToItsOwnOffset() {
        // Channel 1 routes temperature calibration to the external offset: -2.255 gives -225, with
        // the half hundredth dropped, and the internal offset stays 0.
        sensor.channel = 1;
        DeviceSettingsActivity settings = open(-60);
        idle(1000);
        type(settings, R.id.text_input_calibration_temp, "-2.255");
        assertEquals(-225, sensor.externalCa);
        assertEquals(0, sensor.tempCa);
    }

    @Test
    public void clearHistoryResetsTheSensorAndOnItsEchoDeletesTheLocalHistory() {
        // One reading is stored locally and one on the sensor, so both deletions can be seen.
        HistoryBean history = new HistoryBean();
        HistoryValueBean value = new HistoryValueBean();
        value.setValue(2000);
        history.getTempBeans().add(value);
        SimpleDB.saveDeviceHistory(ADDRESS, history);
        sensor.tempHistory.add(2000);
        DeviceSettingsActivity settings = open(-60);
        idle(1000);

        // Reset asks for confirmation. Confirming writes "fff9:01" and the sensor clears its
        // history, and only then does the local history empty.
        settings.findViewById(R.id.rl_item_reset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(sensor.writes.contains("fff9:01"));
        assertTrue(sensor.tempHistory.isEmpty());
        assertTrue(SimpleDB.getDeviceHistory(ADDRESS).getTempBeans().isEmpty());
    }
}
