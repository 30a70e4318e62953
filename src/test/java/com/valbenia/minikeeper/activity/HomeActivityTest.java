/*
 * Robolectric tests of HomeActivity's device list, reading alerts, swipe refresh, delete dialog
 * and permission flow. Each test saves devices through TestSupport.saveDevice and SimpleDB,
 * creates SensorStandIn objects whose advertise calls feed Home's scan callbacks, starts Home with
 * startHome, and then lets posted work run with idle before it reads views, dialogs or private
 * fields. Dialog checks compare ShadowDialog.getShownDialogs counts taken before and after a step,
 * because Home can already show a permission prompt when it starts. setUp calls
 * TestSupport.resetBluetoothManager before every test, since SimpleBluetoothManager is reached
 * through a static getInstance() and the first test inspects its scanDevice map.
 */
package com.valbenia.minikeeper.activity;

import static com.valbenia.minikeeper.TestSupport.idle;
import static com.valbenia.minikeeper.TestSupport.row;
import static com.valbenia.minikeeper.TestSupport.saveDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.TestSupport;
import com.valbenia.minikeeper.bean.DeviceBean;
import com.valbenia.minikeeper.hosts.SensorStandIn;
import com.valbenia.minikeeper.utils.SimpleBluetoothManager;
import com.valbenia.minikeeper.utils.SimpleDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * MAC-style address used by the single-device tests; it keys both the SimpleDB entry and the
     * scanDevice entry.
     */
    private static final String ADDRESS = "C0:00:00:00:00:01";

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBluetoothManager();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so Home's startup work
     * has run when this returns; each call builds a new instance.
     */
    private static HomeActivity startHome() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView, and
     * NullPointerException if root holds no view with that id.
     */
    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Calibration offsets are in hundredths and are added to the advertised reading: temperature
     * 2345 + (-45) = 2300 shows as 23.00℃, humidity 5600 + 150 = 5750 shows as 57.50%, and battery
     * 87 shows as 87%; 2345, 5600 and 87 are SensorStandIn's defaults.
     */
    @Test
    public void scannedDeviceShowsCalibratedReadingsAndTurnsGreyWhenOutOfScan() {
        DeviceBean saved = saveDevice(ADDRESS, "Kitchen");
        saved.setTempCa(-45);
        saved.setHumCa(150);
        // Saving the bean again after setting the offsets is what puts them in SimpleDB before
        // Home starts.
        SimpleDB.saveDevice(ADDRESS, saved);
        SensorStandIn sensor = new SensorStandIn(ADDRESS, "sps");
        HomeActivity home = startHome();

        // advertise reaches Home only through the scan callbacks it has registered, so Home must
        // already be scanning after startHome.
        sensor.advertise(-60);
        idle(1000);
        RecyclerView list = home.findViewById(R.id.list_device);
        android.view.View item = row(list, 0);
        assertEquals("Kitchen", text(item, R.id.text_place));
        assertEquals(ADDRESS, text(item, R.id.text_mac_addr));
        assertEquals("87%", text(item, R.id.text_battery));
        assertEquals("23.00\u2103", text(item, R.id.text_temp));
        assertEquals("57.50%", text(item, R.id.text_hum));
        // A device that was just scanned draws its reading in normalBlack.
        int black = home.getResources().getColor(R.color.normalBlack);
        assertEquals(black, ((TextView) item.findViewById(R.id.text_temp)).getCurrentTextColor());

        // The scan map drops an entry whose last advertisement is 10 s old.
        SimpleBluetoothManager.getInstance().scanDevice.get(ADDRESS).setAdvDateTime(System.currentTimeMillis() - 10000);
        // One more idle second is enough for the stale entry to leave scanDevice; the row stays at
        // position 0, because the list follows the saved devices, and its readings turn
        // homeGrayText.
        idle(1000);
        assertFalse(SimpleBluetoothManager.getInstance().scanDevice.containsKey(ADDRESS));
        item = row(list, 0);
        int grey = home.getResources().getColor(R.color.homeGrayText);
        assertEquals(grey, ((TextView) item.findViewById(R.id.text_temp)).getCurrentTextColor());
        assertEquals(grey, ((TextView) item.findViewById(R.id.text_hum)).getCurrentTextColor());
    }

    /**
     * A reading of 3000 is 30.00 °C with the temperature switch on. The alert shows once and stays
     * quiet for later readings. It is shown again only after Home gets RESULT_OK back from
     * DeviceSettingsActivity.
     */
    @Test
    public void readingPastLimitsShowsItsAlertOnceAndAgainAfterDeviceSettingsReturnOk() {
        DeviceBean bean = saveDevice(ADDRESS, "Cellar");
        bean.setTempSwitch(true);
        SimpleDB.saveDevice(ADDRESS, bean);
        SensorStandIn sensor = new SensorStandIn(ADDRESS, "sps");
        sensor.temp = 3000;
        HomeActivity home = startHome();

        sensor.advertise(-60);
        idle(1000);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cellar has an unsuitable temperature.", text(alert.getWindow().getDecorView(), android.R.id.message));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This baseline is taken after the first alert is dismissed, and the later counts are
        // compared with it.
        int shown = ShadowDialog.getShownDialogs().size();

        sensor.advertise(-60);
        // A second reading that is still out of range, given two seconds, must not raise another
        // dialog.
        idle(2000);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        row(home.findViewById(R.id.list_device), 0).findViewById(R.id.layout_setting).performClick();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(DeviceSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Robolectric does not pass results between activities by itself, so the settings result
        // is handed to Home here; RESULT_OK lets the next advertisement raise the alert again.
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null);
        sensor.advertise(-60);
        idle(1000);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * All four devices read 35.00 °C and 90.00%, and the switches that are on choose the title.
     * The device with both switches off raises no alert, which is why the test expects three
     * dialogs.
     */
    @Test
    public void alertTitleFollowsWhichSwitchedOnReadingIsOutOfRange() {
        String[] addresses = {"C0:00:00:00:00:11", "C0:00:00:00:00:12", "C0:00:00:00:00:13", "C0:00:00:00:00:14"};
        boolean[][] switches = {{true, false}, {true, true}, {false, true}, {false, false}};
        List<SensorStandIn> sensors = new ArrayList<>();
        for (int i = 0; i < addresses.length; i++) {
            DeviceBean bean = saveDevice(addresses[i], "Place" + i);
            bean.setTempSwitch(switches[i][0]);
            bean.setHumSwitch(switches[i][1]);
            SimpleDB.saveDevice(addresses[i], bean);
            SensorStandIn sensor = new SensorStandIn(addresses[i], "sps");
            sensor.temp = 3500;
            sensor.hum = 9000;
            sensors.add(sensor);
        }
        startHome();
        // Counting from here leaves out any dialog Home showed while starting, such as the
        // permission prompt.
        int before = ShadowDialog.getShownDialogs().size();
        for (SensorStandIn sensor : sensors) {
            sensor.advertise(-60);
        }
        idle(1000);

        List<String> titles = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : dialogs.subList(before, dialogs.size())) {
            // The title is read from AppCompat's alertTitle view inside each dialog's window.
            titles.add(text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        }
        // Only which titles appear is checked, not the order of the dialogs.
        assertEquals(3, titles.size());
        assertTrue(titles.contains("Temperature alarm"));
        assertTrue(titles.contains("Temperature and humidity alarm"));
        assertTrue(titles.contains("Humidity alarm"));
    }

    /**
     * With no saved devices, a refresh must still stop the spinner within a second of idling.
     */
    @Test
    public void pullOnAnEmptyListEndsItsSpinner() throws Exception {
        HomeActivity home = startHome();
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_container);
        // A pull sets the spinner going and calls the listener when its view animation ends,
        // which Robolectric does not run: the test calls it.
        swipe.setRefreshing(true);
        // The lookup depends on SwipeRefreshLayout's private field name; getDeclaredField throws
        // NoSuchFieldException if no field has that name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle(1000);
        assertFalse(swipe.isRefreshing());
    }

    /**
     * Rows follow save order, so row 0 is Kitchen. Cancel leaves both SimpleDB and the adapter at
     * two devices; confirm removes Kitchen from both and leaves Car in row 0.
     */
    @Test
    public void deleteDialogRemovesTheDeviceOnConfirmAndKeepsItOnCancel() {
        saveDevice(ADDRESS, "Kitchen");
        saveDevice("C0:00:00:00:00:02", "Car");
        HomeActivity home = startHome();
        RecyclerView list = home.findViewById(R.id.list_device);

        row(list, 0).findViewById(R.id.layout_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.close_account_cancel_layout).performClick();
        assertNotNull(SimpleDB.getDevice(ADDRESS));
        assertEquals(2, list.getAdapter().getItemCount());

        row(list, 0).findViewById(R.id.layout_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.close_account_confirm_layout).performClick();
        assertNull(SimpleDB.getDevice(ADDRESS));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Car", text(row(list, 0), R.id.text_place));
    }

    /**
     * With nothing granted, startHome shows a prompt, and its positive button leads to a
     * permission request that includes fine location. Once that request is granted and a last GPS
     * fix exists, a new Home shows no prompt and keeps the fix in its private location field.
     */
    @Test
    public void missingPermissionsAreRequestedAndGrantedOnesTakeTheLastLocation() throws Exception {
        HomeActivity home = startHome();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        String[] requested = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(requested).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Grants exactly the permissions that were requested, so the second Home finds every one
        // it asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(requested);
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(35.6812);
        last.setLongitude(139.7671);
        last.setTime(1000);
        LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        int shown = ShadowDialog.getShownDialogs().size();
        // A second activity is started so that the granted path runs from the start of its
        // lifecycle.
        HomeActivity granted = startHome();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // Reads the private field location by name; renaming it in HomeActivity makes this throw
        // NoSuchFieldException.
        Field location = HomeActivity.class.getDeclaredField("location");
        location.setAccessible(true);
        assertEquals(35.6812, ((Location) location.get(granted)).getLatitude(), 1e-9);
        // The first prompt closed when its positive button was clicked.
        assertFalse(dialog.isShowing());
    }
}
