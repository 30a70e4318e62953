/*
 * Robolectric tests of HomeActivity's upload cycle. The cycle polls each saved sensor in turn over
 * GATT, posts its history as one JSON batch to UploadServerStandIn, and clears the sensor's
 * history only after a post succeeds. setUp saves two devices, Kitchen for SPS and Car for TPS
 * with humidity turned off, fills the SensorStandIn histories, points the minikeeper.upload.url
 * property at the server and gives Wi-Fi an address. Each test starts Home through startHome,
 * which advertises both sensors, turns upload on through switchUpload, and then waits with
 * idleUntil on the server's batches or on the writes each sensor records. In those writes, as
 * SensorStandIn handles them, fff8:02 and fff8:04 ask for the temperature and humidity counts,
 * fff9:01 clears the history and fff9:06 ends the link.
 */
package com.valbenia.minikeeper.activity;

import static com.valbenia.minikeeper.TestSupport.idle;
import static com.valbenia.minikeeper.TestSupport.idleUntil;
import static com.valbenia.minikeeper.TestSupport.row;
import static com.valbenia.minikeeper.TestSupport.saveDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.TestSupport;
import com.valbenia.minikeeper.bean.DeviceBean;
import com.valbenia.minikeeper.hosts.SensorStandIn;
import com.valbenia.minikeeper.hosts.UploadServerStandIn;
import com.valbenia.minikeeper.utils.SimpleDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** Home's upload cycle against two sensor stand-ins and the upload server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeUploadTest {
    /**
     * Both addresses are saved in setUp in this order, so SPS is row 0 and TPS is row 1 in Home's
     * list.
     */
    private static final String SPS = "B0:00:00:00:00:01";
    private static final String TPS = "B0:00:00:00:00:02";
    private UploadServerStandIn server;
    private SensorStandIn sps;
    private SensorStandIn tps;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBluetoothManager();
        TestSupport.retrofitOnMainLooper();
        server = new UploadServerStandIn();
        // The property is set before any Home starts; tearDown clears it so it does not carry over
        // into other tests in the same JVM.
        System.setProperty("minikeeper.upload.url", server.url());
        saveDevice(SPS, "Kitchen");
        DeviceBean car = saveDevice(TPS, "Car");
        // Car is saved without humidity, which is why TPS is never asked for a humidity count.
        car.setHaveHum(false);
        SimpleDB.saveDevice(TPS, car);
        sps = new SensorStandIn(SPS, "sps");
        tps = new SensorStandIn(TPS, "tps");
        // SPS gets twelve readings in hundredths: temperatures from -651 to -552 (-6.51 to -5.52
        // °C) and humidities from 5000 to 5198; the first test expects them back in this order,
        // divided by 100.
        for (int i = 0; i < 12; i++) {
            sps.tempHistory.add(-651 + 9 * i);
            sps.humHistory.add(5000 + 18 * i);
        }
        // TPS holds five temperatures, 1500 to 1504, so its last entry posts as 15.04.
        for (int i = 0; i < 5; i++) {
            tps.tempHistory.add(1500 + i);
        }
        // The address set here is the value every posted entry carries in its IP field.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.42"));
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("minikeeper.upload.url");
    }

    /** Switches upload on or off in app settings, opened from Home's settings button. */
    private static void switchUpload(HomeActivity home, boolean on) {
        // Opens app settings the way a user would, through Home's settings button, so the intent
        // Home builds is the one AppSettingsActivity receives.
        home.findViewById(R.id.image_setting).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class, intent).setup().get();
        settings.findViewById(on ? R.id.segmented_on : R.id.segmented_off).performClick();
        settings.onBackPressed();
        // Robolectric does not deliver the settings result to Home on its own, so the result code
        // the settings screen holds is passed to Home's onActivityResult here.
        shadowOf(home).receiveResult(intent, shadowOf(settings).getResultCode(), null);
    }

    /**
     * Returns the controller rather than the activity, so a test can drive Home through pause,
     * stop and destroy. Both sensors advertise once, so Home has seen them before upload is
     * switched on.
     */
    private ActivityController<HomeActivity> startHome() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        sps.advertise(-60);
        tps.advertise(-60);
        idle(1000);
        return home;
    }

    /**
     * Every permission is granted and a last GPS fix is set. The whole turn is checked: status
     * text, the 12 posted SPS entries, the history clear, the TPS batch and the return to SPS.
     */
    @Test
    public void eachSensorsHistoryIsPostedThenResetAndTheNextSensorIsPolled() throws Exception {
        String[] all = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(all);
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(35.6812);
        last.setLongitude(139.7671);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);

        HomeActivity home = startHome().get();
        TextView status = home.findViewById(R.id.text_status);
        // The status line stays hidden until upload is switched on.
        assertEquals(View.GONE, status.getVisibility());
        switchUpload(home, true);
        assertEquals(View.VISIBLE, status.getVisibility());
        idle(1000);
        // The status moves from connecting to loading to success, and each step is given only a
        // second of idle time, so a slower connection step changes what these lines see.
        assertEquals("Connecting… Kitchen", status.getText().toString());
        idle(1000);
        assertTrue(status.getText().toString().startsWith("Loading"));

        // Waits until the batch has arrived and SPS has taken the fff9:01 clear, which Home sends
        // only after a post succeeds.
        idleUntil(() -> server.batches.size() == 1 && sps.tempHistory.isEmpty());
        assertEquals("Successfully", status.getText().toString());
        JsonArray first = server.batches.get(0);
        assertEquals(12, first.size());
        long now = System.currentTimeMillis();
        // Time fields are written in GMT+9, so they are parsed in that zone before they are
        // compared with the wall clock.
        SimpleDateFormat seoul = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        seoul.setTimeZone(TimeZone.getTimeZone("GMT+9:00"));
        for (int i = 0; i < 12; i++) {
            JsonObject entry = first.get(i).getAsJsonObject();
            assertEquals(i, entry.get("Index").getAsInt());
            assertEquals(SPS, entry.get("ID").getAsString());
            assertEquals("192.168.1.42", entry.get("IP").getAsString());
            // Coordinates are sent as strings with six decimals, so 35.6812 becomes 35.681200.
            assertEquals("35.681200", entry.get("Lat").getAsString());
            assertEquals("139.767100", entry.get("Lon").getAsString());
            assertEquals(87.0, entry.get("Battery").getAsDouble(), 0);
            // Celsius and Humidity are the stored hundredths divided by 100: for i = 11, -651 + 99
            // = -552 gives -5.52, and 5000 + 198 = 5198 gives 51.98.
            assertEquals((-651 + 9 * i) / 100.0, entry.get("Celsius").getAsDouble(), 1e-9);
            assertEquals((5000 + 18 * i) / 100.0, entry.get("Humidity").getAsDouble(), 1e-9);
            assertEquals(1, entry.get("Save_Async").getAsInt());
        }
        // The newest entry is stamped within two minutes before now, and the entry before it is
        // exactly 60000 ms earlier, which matches the 60 s interval SensorStandIn holds by
        // default; entries are stamped backwards from the newest in one-minute steps.
        long newest = seoul.parse(first.get(11).getAsJsonObject().get("Time").getAsString()).getTime();
        assertTrue(now - newest >= 0 && now - newest < 120000);
        assertEquals(60000, newest - seoul.parse(first.get(10).getAsJsonObject().get("Time").getAsString()).getTime());
        assertTrue(sps.writes.contains("fff9:01"));
        assertTrue(sps.tempHistory.isEmpty());

        idleUntil(() -> server.batches.size() == 2);
        JsonArray second = server.batches.get(1);
        assertEquals(5, second.size());
        assertEquals(TPS, second.get(0).getAsJsonObject().get("ID").getAsString());
        // The last of TPS's five readings, 1504, posts as 15.04.
        assertEquals(15.04, second.get(4).getAsJsonObject().get("Celsius").getAsDouble(), 1e-9);
        // Car has no humidity, so TPS is never asked for its humidity count.
        assertFalse(tps.writes.contains("fff8:04"));
        // SPS is no longer connected by the time TPS's batch arrives.
        assertFalse(sps.isConnected());

        // Round robin: the first sensor is polled again.
        int spsWrites = sps.writes.size();
        // The next SPS write marks its next turn; at that moment Home is either loading from SPS
        // or still connected to it.
        idleUntil(() -> sps.writes.size() > spsWrites);
        assertTrue(status.getText().toString().startsWith("Loading") || sps.isConnected());
        assertTrue(server.refusedKeys.isEmpty());
    }

    /**
     * No permission is granted here, so Home has no location, and its entries leave out the Lat
     * and Lon keys entirely.
     */
    @Test
    public void withoutLocationTheReadingsCarryNoPositionAndSwitchingOffEndsTheTransfer() throws Exception {
        HomeActivity home = startHome().get();
        switchUpload(home, true);
        idleUntil(() -> server.batches.size() == 1);
        JsonObject entry = server.batches.get(0).get(0).getAsJsonObject();
        assertFalse(entry.has("Lat"));
        assertFalse(entry.has("Lon"));

        // Upload is switched off while TPS is being polled. Within five idle seconds Home sends
        // TPS fff9:06, both links are down, no second batch is posted and TPS keeps its five
        // readings.
        idleUntil(() -> tps.writes.contains("fff8:02"));
        switchUpload(home, false);
        // The status line hides as soon as upload is switched off, before the transfer has
        // finished.
        assertEquals(View.GONE, home.findViewById(R.id.text_status).getVisibility());
        idle(5000);
        assertTrue(tps.writes.contains("fff9:06"));
        assertFalse(tps.isConnected());
        assertFalse(sps.isConnected());
        assertEquals(1, server.batches.size());
        assertEquals(5, tps.tempHistory.size());
    }

    /**
     * SPS holds no readings, and the server is set to answer with status 500.
     */
    @Test
    public void aSensorWithNoReadingsAndAnErrorReplyEachEndTheirTurn() throws Exception {
        sps.tempHistory.clear();
        sps.humHistory.clear();
        server.errorStatus = 500;
        HomeActivity home = startHome().get();
        switchUpload(home, true);
        // The first sensor reports a count of 0: it is let go and the second one is polled.
        idleUntil(() -> server.batches.size() == 1);
        // A count of zero ends SPS's turn with fff9:06, so the first batch the server records
        // comes from TPS.
        assertTrue(sps.writes.contains("fff9:06"));
        assertFalse(sps.isConnected());
        assertEquals(TPS, server.batches.get(0).get(0).getAsJsonObject().get("ID").getAsString());
        // The error reply keeps the history and the cycle goes on to the first sensor.
        idleUntil(() -> sps.writes.stream().filter("fff8:02"::equals).count() == 2);
        assertEquals(2, sps.writes.stream().filter("fff8:02"::equals).count());
        // TPS never received fff9:01 after the 500 reply, so its five readings are still stored.
        assertFalse(tps.writes.contains("fff9:01"));
        assertEquals(5, tps.tempHistory.size());
    }

    /**
     * Row 1 is Car (TPS), and it is deleted while Home is polling it. TPS ends up disconnected,
     * and a second fff8:02 write shows the cycle has returned to SPS.
     */
    @Test
    public void deletingThePolledSensorLetsItGoAndPollingGoesOn() throws Exception {
        HomeActivity home = startHome().get();
        switchUpload(home, true);
        idleUntil(() -> tps.writes.contains("fff8:02"));
        RecyclerView list = home.findViewById(R.id.list_device);
        row(list, 1).findViewById(R.id.layout_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.close_account_confirm_layout).performClick();
        idleUntil(() -> sps.writes.stream().filter("fff8:02"::equals).count() == 2);
        assertEquals(2, sps.writes.stream().filter("fff8:02"::equals).count());
        assertFalse(tps.isConnected());
    }

    @Test
    public void closingHomeEndsThePolling() throws Exception {
        ActivityController<HomeActivity> home = startHome();
        switchUpload(home.get(), true);
        idleUntil(() -> server.batches.size() == 1);
        // Destroying Home right after SPS's batch must stop the cycle before it asks TPS for a
        // count, and must leave TPS unconnected.
        home.pause().stop().destroy();
        idle(5000);
        assertFalse(tps.isConnected());
        assertFalse(tps.writes.contains("fff8:02"));
    }

    /**
     * With the server stopped, the SPS post fails: no fff9:01 is sent, its 12 readings stay, the
     * server records nothing, and Home still moves on to TPS.
     */
    @Test
    public void unreachableServerLeavesTheHistoryAndMovesOnToTheNextSensor() throws Exception {
        server.stop();
        HomeActivity home = startHome().get();
        switchUpload(home, true);
        idleUntil(() -> tps.writes.contains("fff8:02"));
        assertTrue(tps.writes.contains("fff8:02"));
        assertFalse(sps.writes.contains("fff9:01"));
        assertEquals(12, sps.tempHistory.size());
        assertTrue(server.batches.isEmpty());
    }
}
