/*
 * Drives the add-sensor flow from Home under Robolectric with SensorStandIn sensors: opening the
 * screen, scanning, picking a sensor and a place, and saving it to SimpleDB. Each test starts with
 * a new Bluetooth manager singleton and uses idle() to advance the main looper through the scan
 * and connection steps. The tests cover choosing among several sensors, a sensor that must be read
 * before it is saved, and a scan that sees only sensors already stored.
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

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.TestSupport;
import com.valbenia.minikeeper.bean.DeviceBean;
import com.valbenia.minikeeper.hosts.SensorStandIn;
import com.valbenia.minikeeper.utils.PlaceType;
import com.valbenia.minikeeper.utils.SimpleDB;
import com.valbenia.minikeeper.utils.SimpleTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {
    /**
     * SAVED is stored in SimpleDB before the scan in the tests that use it; WEAK and STRONG are
     * not stored beforehand.
     */
    private static final String SAVED = "A0:00:00:00:00:01";
    private static final String WEAK = "A0:00:00:00:00:02";
    private static final String STRONG = "A0:00:00:00:00:03";

    @Before
    public void setUp() throws Exception {
        // SimpleBluetoothManager is process-wide, so without this reset a manager left over from
        // an earlier test would carry its state into this one.
        TestSupport.resetBluetoothManager();
    }

    /** Opens Add device from Home's add button and starts the scan from its dialog. */
    private static AddDeviceActivity openFromHome(ActivityController<HomeActivity> home) {
        home.get().findViewById(R.id.image_add).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, intent).setup().get();
        // The scan starts only after the positive button of the dialog that the screen shows on
        // start; the 100 ms of looper time lets it begin.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        return add;
    }

    private static String text(AddDeviceActivity add, int id) {
        return ((TextView) add.findViewById(id)).getText().toString();
    }

    @Test
    public void strongestNewSensorIsSavedWithTheChosenPlaceAndListedOnHome() {
        // With Fahrenheit chosen the range texts are converted: the default indoor 18–28 °C gives
        // 64.4 and 82.4, which are shown as 64°F - 82°F.
        SimpleTools.saveTempUnit("F");
        saveDevice(SAVED, "Kitchen");
        SensorStandIn saved = new SensorStandIn(SAVED, "sps");
        SensorStandIn weak = new SensorStandIn(WEAK, "sps");
        SensorStandIn strong = new SensorStandIn(STRONG, "tps");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        AddDeviceActivity add = openFromHome(home);
        assertEquals("64°F - 82°F", text(add, R.id.tv_add_device_temp_value));
        assertEquals("30% - 80%", text(add, R.id.tv_add_device_hum_value));

        saved.advertise(-40);
        weak.advertise(-70);
        strong.advertise(-50);
        // SAVED advertises strongest at -40 but is already stored, so it is passed over; of the
        // new sensors, STRONG at -50 is chosen over WEAK at -70.
        idle(5000);
        assertEquals(View.VISIBLE, add.findViewById(R.id.layout_content).getVisibility());
        assertEquals(STRONG, text(add, R.id.text_mac_addr));

        // Row 3 of the place list is Car, at 18–25 °C and 50–80 %; 25 °C gives 25 × 1.8 + 32 =
        // 77°F.
        row(add.findViewById(R.id.rv_add_device_place), 3).performClick();
        assertEquals("Car", text(add, R.id.tv_add_device_place_name));
        assertEquals("64°F - 77°F", text(add, R.id.tv_add_device_temp_value));
        assertEquals("50% - 80%", text(add, R.id.tv_add_device_hum_value));
        // done(null) saves the chosen sensor with the place's ranges and closes the screen; WEAK
        // is not written.
        add.done(null);
        assertTrue(add.isFinishing());

        DeviceBean bean = SimpleDB.getDevice(STRONG);
        assertEquals("Car", bean.getPlaceName());
        assertEquals(PlaceType.CAR, bean.getPlaceType());
        assertEquals(18, bean.getLowTemp());
        assertEquals(25, bean.getHighTemp());
        assertEquals(50, bean.getLowHum());
        assertEquals(80, bean.getHighHum());
        assertNull(SimpleDB.getDevice(WEAK));

        // Pausing and resuming Home reloads its list: SAVED stays first, and STRONG, appended at
        // the end by SimpleDB.saveDevice, is row 1.
        home.pause().resume();
        RecyclerView list = home.get().findViewById(R.id.list_device);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Car", ((TextView) row(list, 1).findViewById(R.id.text_place)).getText().toString());
    }

    @Test
    public void mustReadSensorIsConnectedAndSavedAfterItsLiveReadingIsRead() {
        SensorStandIn sensor = new SensorStandIn(STRONG, "sps");
        // With mustRead set, done() does not save at once: it connects to the sensor and waits for
        // a reading before it saves.
        sensor.mustRead = true;
        AddDeviceActivity add = openFromHome(Robolectric.buildActivity(HomeActivity.class).setup());
        sensor.advertise(-50);
        idle(5000);

        // Right after done(): nothing is saved, the sensor is connected and the screen is still
        // open.
        add.done(null);
        assertNull(SimpleDB.getDevice(STRONG));
        assertTrue(sensor.isConnected());
        assertFalse(add.isFinishing());
        // One more second of looper time lets the read complete; the device is then saved under
        // the default place name Indoor, and the screen closes.
        idle(1000);
        assertNotNull(SimpleDB.getDevice(STRONG));
        assertEquals("Indoor", SimpleDB.getDevice(STRONG).getPlaceName());
        assertTrue(add.isFinishing());
    }

    @Test
    public void scanRestartsWhileEverySensorIsSavedAndDoneWithoutOneOnlyCloses() {
        saveDevice(SAVED, "Kitchen");
        SensorStandIn saved = new SensorStandIn(SAVED, "sps");
        AddDeviceActivity add = openFromHome(Robolectric.buildActivity(HomeActivity.class).setup());
        saved.advertise(-40);
        idle(5000);
        // Only an already stored sensor was seen, so after 5 s the search layout is still showing
        // rather than a result.
        assertEquals(View.VISIBLE, add.findViewById(R.id.layout_search).getVisibility());

        SensorStandIn late = new SensorStandIn(WEAK, "sps");
        // A sensor that appears later, even at a weak -80, is found by the continuing scan and
        // shown.
        late.advertise(-80);
        idle(5000);
        assertEquals(WEAK, text(add, R.id.text_mac_addr));

        // A second Add device screen closed with done() before any sensor is chosen only closes;
        // the first screen never saved WEAK, so the store still holds just SAVED.
        AddDeviceActivity empty = openFromHome(Robolectric.buildActivity(HomeActivity.class).setup());
        empty.done(null);
        assertTrue(empty.isFinishing());
        assertEquals(1, SimpleDB.getDeviceList().size());
    }
}
