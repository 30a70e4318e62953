/*
 * Stand-in for the BLE temperature/humidity sensor ("sps": temperature and humidity, "tps":
 * temperature only). The sensor is a device and is not rebuilt: this plugs a plain model of it into
 * Robolectric's Bluetooth shadows, for tests and runs only. Every answer is computed from its own
 * state: the advertised reading, the config (offsets, interval, version), and the stored history.
 */
package com.valbenia.minikeeper.hosts;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

public class SensorStandIn {
    public final String address;
    public final String name;
    /** Live reading in hundredths of °C and %. */
    public int temp = 2345;
    public int hum = 5600;
    /** 0 internal temperature and humidity, 1 external temperature, 2 external humidity, 3 both. */
    public int channel;
    public int battery = 87;
    public boolean mustRead;
    /** Config: offsets in hundredths, interval in seconds, three version bytes. */
    public int tempCa;
    public int externalCa;
    public int humCa;
    public int interval = 60;
    public int[] version = {1, 0, 2};
    /** Stored history, oldest first, in hundredths. */
    public final List<Integer> tempHistory = new ArrayList<>();
    public final List<Integer> humHistory = new ArrayList<>();
    /** Every write received, as "fffN:HEX". */
    public final List<String> writes = new ArrayList<>();

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public SensorStandIn(String address, String name) {
        this.address = address;
        this.name = name;
        Context context = RuntimeEnvironment.getApplication();
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /** Sends one advertisement to every scan callback the app has registered. */
    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, scanRecord());
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[14], 0, 14);
        le16(out, temp);
        le16(out, hum);
        out.write(channel);
        le16(out, 0);
        out.write(battery);
        out.write(mustRead ? 6 : 0);
        while (out.size() < 62) {
            out.write(0);
        }
        return out.toByteArray();
    }

    byte[] config() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        le16(out, tempCa);
        le16(out, externalCa);
        le16(out, humCa);
        le16(out, interval);
        le16(out, 0);
        for (int v : version) {
            out.write(v);
        }
        le16(out, crc(out.toByteArray(), out.size()));
        out.write(new byte[4], 0, 4);
        return out.toByteArray();
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(newGatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(uuid(0xfff0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        // The shadow answers a read only for a characteristic that holds a value; Link fills it in.
        for (BluetoothGattCharacteristic readable : new BluetoothGattCharacteristic[]{
                new BluetoothGattCharacteristic(uuid(0xfff1), readWrite, 0),
                new BluetoothGattCharacteristic(uuid(0xfff2), BluetoothGattCharacteristic.PROPERTY_READ, 0)}) {
            readable.setValue(new byte[0]);
            service.addCharacteristic(readable);
        }
        notifyCharacteristic = new BluetoothGattCharacteristic(uuid(0xfff6), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(0xfff8), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(0xfff9), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notifyCharacteristic);
        shadowOf(newGatt).setGattCallback(new Link());
    }

    /** Sits between the shadow gatt and the app's callback: fills reads and acts on writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            int id = id(c);
            if (id == 0xfff1) {
                c.setValue(config());
            } else if (id == 0xfff2) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                le16(out, temp);
                le16(out, hum);
                c.setValue(out.toByteArray());
            }
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            writes.add(Integer.toHexString(id(c)) + ":" + hex(value));
            app.onCharacteristicWrite(g, c, status);
            int id = id(c);
            if (id == 0xfff1) {
                takeConfig(value);
            } else if (id == 0xfff8) {
                switch (value[0]) {
                    case 2: notifyLater(le32(tempHistory.size())); break;
                    case 4: notifyLater(le32(humHistory.size())); break;
                    case 1: sendHistory(tempHistory); break;
                    case 3: sendHistory(humHistory); break;
                    case 7: notifyLater(seriesCrc(tempHistory)); break;
                    case 8: notifyLater(seriesCrc(humHistory)); break;
                    default: break;
                }
            } else if (id == 0xfff9) {
                if (value[0] == 1) {
                    tempHistory.clear();
                    humHistory.clear();
                } else if (value[0] == 6) {
                    handler.post(() -> shadowOf(g).notifyDisconnection(address));
                }
            }
        }
    }

    /** A config write is taken only when its CRC (over the 14 bytes before it) is right. */
    private void takeConfig(byte[] v) {
        if (v.length < 16 || crc(v, 14) != ((v[14] & 0xff) | (v[15] & 0xff) << 8)) {
            return;
        }
        tempCa = (short) ((v[1] & 0xff) | v[2] << 8);
        externalCa = (short) ((v[3] & 0xff) | v[4] << 8);
        humCa = (short) ((v[5] & 0xff) | v[6] << 8);
        interval = (v[7] & 0xff) | (v[8] & 0xff) << 8;
        version = new int[]{v[11] & 0xff, v[12] & 0xff, v[13] & 0xff};
    }

    /**
     * Full packets carry 50 readings as 5 (first, last) pairs, each pair standing for 10 readings;
     * the tens of the remainder go as pairs into one packet, its units as single values into a last
     * one; unused slots are 0000.
     */
    private void sendHistory(List<Integer> series) {
        List<Integer> values = new ArrayList<>(series);
        int n = values.size();
        int index = 0;
        for (int p = 0; p < n / 50; p++) {
            notifyLater(pairs(values, index, 5));
            index += 50;
        }
        int tens = n % 50 / 10;
        if (tens > 0) {
            notifyLater(pairs(values, index, tens));
            index += tens * 10;
        }
        if (n % 10 > 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < 10; i++) {
                le16(out, index + i < n ? values.get(index + i) : 0);
            }
            notifyLater(out.toByteArray());
        }
    }

    private static byte[] pairs(List<Integer> values, int from, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int k = 0; k < 5; k++) {
            le16(out, k < count ? values.get(from + k * 10) : 0);
            le16(out, k < count ? values.get(from + k * 10 + 9) : 0);
        }
        return out.toByteArray();
    }

    private static byte[] seriesCrc(List<Integer> series) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : series) {
            le16(out, v);
        }
        ByteArrayOutputStream crc = new ByteArrayOutputStream();
        le16(crc, crc(out.toByteArray(), out.size()));
        return crc.toByteArray();
    }

    @SuppressWarnings("deprecation")
    private void notifyLater(byte[] value) {
        BluetoothGatt g = gatt;
        handler.post(() -> {
            // Nothing reaches the app once the link is down.
            if (shadowOf(g).isConnected()) {
                notifyCharacteristic.setValue(value);
                app.onCharacteristicChanged(g, notifyCharacteristic);
            }
        });
    }

    private static int id(BluetoothGattCharacteristic c) {
        return (int) (c.getUuid().getMostSignificantBits() >>> 32);
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    private static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** CRC-16/MODBUS, as the sensor's firmware computes it. */
    private static int crc(byte[] data, int length) {
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
            }
        }
        return crc;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
