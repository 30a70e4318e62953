/*
 * Scans for nearby Bluetooth LE devices, keeps the latest advertising data for each address, holds
 * one GATT connection through BluetoothLeClass, and passes connection, read and write events on to
 * registered listeners. The scan callback writes into scanDevice, and the GATT callbacks post
 * messages to dataHandler. The handler's callback changes bleStatus and reCount, prunes scanDevice
 * and notifies listeners. Calls must come in order: startBLE sets the adapter and mBLE and starts
 * scanning, then connectBLE connects. The read and write methods only work once service discovery
 * has filled the f1, f2, f8 and f9 characteristics.
 */
package com.valbenia.minikeeper.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valbenia.minikeeper.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// 这个类主要用做蓝牙的扫描数据的储存以及自动连接功能。
public class SimpleBluetoothManager {
    private static final String TAG = "SimpleBluetoothManager";
    /**
     * Message codes handled in dataHandler; DISCONNECT_BLUETOOTH_DEVICE uses 0 so it stays
     * distinct from codes 1 to 7.
     */
    private static final int UPDATE_LE_SCAN_DATA_NOTIFY = 1;
    private static final int RESTART_SCAN_BLE_DEVICE = 2;
    private static final int DEVICE_CONNECTED_NOTIFY = 3;
    private static final int DEVICE_RECONNECT_BLE = 4;
    private static final int DEVICE_DISCONNECT_NOTIFY = 5;
    private static final int DEVICE_READ_DATA_NOTIFY = 6;
    private static final int DEVICE_WRITE_DATA_NOTIFY = 7;
    private static final int DISCONNECT_BLUETOOTH_DEVICE=0;
    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static SimpleBluetoothManager instance = null;
    /**
     * Listeners are notified in registration order, from dataHandler's callback.
     */
    private List<BluetoothDataListener> listeners = new ArrayList<>();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created once by the first startBLE call and reused for every later connect and disconnect.
     */
    public BluetoothLeClass mBLE;
    public boolean mScanning = false;
    /**
     * Holds one of the BLE_STATUS_* values: connectBLE sets CONNECTING, the connected message sets
     * CONNECTED, and disconnectBLE or the disconnect message sets DISCONNECTED.
     */
    private int bleStatus;
    /**
     * Reconnect attempts left; mOnDisconnect reconnects while this is nonzero and reports the
     * disconnect once it reaches zero.
     */
    private int reCount;
    /**
     * Delay used before reporting a connection or a read, before a reconnect, and between writing
     * the disconnect command and closing the link.
     */
    private static final int BLE_INTERVAL = 300; //ms
    public static final int BLE_STATUS_DISCONNECTED = 0;
    public static final int BLE_STATUS_CONNECTING = 1;
    public static final int BLE_STATUS_CONNECTED = 2;

    /**
     * Keyed by device address; each accepted advertisement replaces the entry, and the handler
     * drops entries that have had no advertisement for 10 seconds.
     */
    public Map<String,DeviceBean> scanDevice = new HashMap<>();

    /**
     * Stay null until service discovery assigns them, so calling the read and write methods
     * earlier dereferences null.
     */
    private BluetoothGattCharacteristic f1Characteristic, f2Characteristic, f8Characteristic, f9Characteristic;



    private SimpleBluetoothManager(){

    }

    /**
     * The first call also builds dataHandler, which binds to that thread's Looper, so it must run
     * on a thread that has one.
     */
    public static SimpleBluetoothManager getInstance() {
        if (instance == null) {
            instance = new SimpleBluetoothManager();
        }
        return instance;
    }

    /**
     * No duplicate check: a listener registered twice receives every event twice.
     */
    public void registerBluetoothDataListener(BluetoothDataListener listener) {
        listeners.add(listener);
    }

    /**
     * ArrayList.remove drops only the first matching entry.
     */
    public void unRegisterBluetoothDataListener(BluetoothDataListener listener) {
        listeners.remove(listener);
    }

    public int getBleStatus(){
        return bleStatus;
    }

    public interface BluetoothDataListener {
        void onLeScanDataUpdate();

        void onConnectedStatusChanged(String devAddr, boolean isConnected);

        void onCharacteristicRead(String devAddr, String uuid, String readStr);

        void onCharacteristicWrite(String devAddr, String uuid, String writeStr);
    }


    /**
     * Any step that fails returns early and leaves scanning off: no adapter, or a failed mBLE
     * initialize. enable() only asks for the adapter to turn on, and scanning starts straight
     * after.
     */
    public void startBLE(Context context) {
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
        if (mBLE == null) {
            mBLE = new BluetoothLeClass(context);
        }

        if (!mBLE.initialize()) {
            return;
        }
        // Reattached on every call so that mBLE's events always reach this instance's callbacks.
        mBLE.setOnDataAvailableListener(mOnDataAvailable);
        mBLE.setOnDisconnectListener(mOnDisconnect);
        mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
        scanLeDevice(true);
        Log.d(TAG, "startBLE: ");
    }

    public void stopBLE() {
        scanLeDevice(false);
        Log.d(TAG, "stopBLE: ");
    }

    /**
     * Removing both pending messages first keeps repeated calls from stacking timers. Because the
     * update loop only reschedules itself when it runs, stopping also ends scanDevice pruning.
     */
    private void scanLeDevice(boolean state) {
        dataHandler.removeMessages(UPDATE_LE_SCAN_DATA_NOTIFY);
        dataHandler.removeMessages(RESTART_SCAN_BLE_DEVICE);
        if (state) {
            mScanning = true;
            // Relies on bluetoothAdapter having been set by startBLE; only the stop branch checks
            // it for null.
            bluetoothAdapter.startLeScan(leScanCallback);
            dataHandler.sendEmptyMessage(UPDATE_LE_SCAN_DATA_NOTIFY);
            dataHandler.sendEmptyMessageDelayed(RESTART_SCAN_BLE_DEVICE, 60000);
        } else {
            mScanning = false;
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }
        Log.d(TAG, "scanLeDevice: " + mScanning);
    }


    /**
     * Closes any existing connection before connecting, so the manager holds at most one GATT
     * link.
     */
    public void connectBLE(String address) {
        if (mBLE != null) {
            reCount = 3; //connect bluetooth fail then reconnect 3 times
            bleStatus = BLE_STATUS_CONNECTING;
            mBLE.disconnect();
            mBLE.close();
            mBLE.connect(address);
        }
    }

    /**
     * Setting reCount to 0 makes mOnDisconnect report instead of reconnecting. Setting bleStatus
     * to DISCONNECTED first means the later disconnect message finds DISCONNECTED and skips
     * notifying listeners.
     */
    public void disconnectBLE(){
        if (mBLE!=null){
            reCount=0;
            if (bleStatus==BLE_STATUS_CONNECTED){
                bleStatus = BLE_STATUS_DISCONNECTED;
                writeDisconnectDev();
                dataHandler.sendEmptyMessageDelayed(DISCONNECT_BLUETOOTH_DEVICE,BLE_INTERVAL);//delay BLE_INTERVAL make sure the disconnect data is writen
            }else {
                bleStatus = BLE_STATUS_DISCONNECTED;
                dataHandler.sendEmptyMessage(DISCONNECT_BLUETOOTH_DEVICE);
            }
        }
    }

    /**
     * The value arrives later through the listeners' onCharacteristicRead, about BLE_INTERVAL
     * after the GATT read completes.
     */
    public void readRealTimeData(){
        mBLE.readCharacteristic(f2Characteristic);
    }

    public void readCfgData(){
        mBLE.readCharacteristic(f1Characteristic);
    }

    /**
     * The DeviceBean is turned into a hex string by BluetoothDataParser, then into bytes written
     * to f1; completion reaches listeners via onCharacteristicWrite.
     */
    public void writeCfgData(DeviceBean devBean) {
        String devStr = BluetoothDataParser.parseDeviceToData(devBean);
        f1Characteristic.setValue(SimpleTools.hexStringToBytes(devStr));//设备参数
        mBLE.writeCharacteristic(f1Characteristic);
    }


    /**
     * Each of the six writeGet methods writes one fixed byte to f8, and each write completion is
     * relayed to listeners as onCharacteristicWrite.
     */
    public void writeGetTempHeader() {
        f8Characteristic.setValue(SimpleTools.hexStringToBytes("02"));
        mBLE.writeCharacteristic(f8Characteristic);
    }

    public void writeGetTempContent(){
        f8Characteristic.setValue(SimpleTools.hexStringToBytes("01"));//{ 1 }
        mBLE.writeCharacteristic(f8Characteristic);
    }

    public void writeGetTempCrc() {
        f8Characteristic.setValue(SimpleTools.hexStringToBytes("07"));
        mBLE.writeCharacteristic(f8Characteristic);
    }

    public void writeGetHumHeader() {
        f8Characteristic.setValue(SimpleTools.hexStringToBytes("04"));
        mBLE.writeCharacteristic(f8Characteristic);
    }

    public void writeGetHumContent() {
        f8Characteristic.setValue(SimpleTools.hexStringToBytes("03"));//{ 3 }
        mBLE.writeCharacteristic(f8Characteristic);
    }

    public void writeGetHumCrc() {
        f8Characteristic.setValue(SimpleTools.hexStringToBytes("08"));
        mBLE.writeCharacteristic(f8Characteristic);
    }

    /**
     * Writes a fixed byte to f9. disconnectBLE sends it before closing the link, which is why the
     * close is delayed.
     */
    public void writeDisconnectDev() {
        f9Characteristic.setValue(SimpleTools.hexStringToBytes("06"));//{ 6 }
        mBLE.writeCharacteristic(f9Characteristic);
    }

    /**
     * Writes a different fixed byte to the same f9 characteristic.
     */
    public void resetHistoryData(){
        f9Characteristic.setValue(SimpleTools.hexStringToBytes("01"));//{ 1 }
        mBLE.writeCharacteristic(f9Characteristic);
    }

    /**
     * Device scan callback.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback =
            (device, rssi, scanRecord) -> {
                String devName = device.getName();
                String devAddress = device.getAddress();
                // substring(28) discards the first 28 hex characters and throws
                // StringIndexOutOfBoundsException if the hex string is shorter than that.
                String scanRecordHex = SimpleTools.bytesToHex(scanRecord).substring(28);
                // Only devices named exactly "sps" or "tps" with at least 96 hex characters left
                // after trimming are parsed; others are ignored.
                if (devName!=null&&(devName.equals("sps")||devName.equals("tps"))&&scanRecordHex.length()>=96){
                    DeviceBean devBean = BluetoothDataParser.parseAdvData(devName,scanRecordHex);
                    devBean.setAddress(devAddress);
                    devBean.setRssi(rssi);
                    // Timestamp read by the one-second pruning loop to decide when a device has
                    // gone offline.
                    devBean.setAdvDateTime(System.currentTimeMillis());
                    scanDevice.put(devAddress, devBean);//add the scan device data
                }
            };

    /**
     * Every state change and listener call passes through here, so listeners run on this handler's
     * thread and not on the Bluetooth callback threads.
     */
    private Handler dataHandler =
            new Handler(
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            switch (msg.what) {
                                // Runs either right away or BLE_INTERVAL after the disconnect
                                // command was written, as disconnectBLE decides.
                                case DISCONNECT_BLUETOOTH_DEVICE:
                                    mBLE.disconnect();
                                    mBLE.close();
                                    break;
                                // Runs every second while scanning is on. Listeners are told only
                                // while mScanning is true, then stale devices are removed. For
                                // example, a device last seen at t=0 is removed by the first pass
                                // at or after t=10000 ms.
                                case UPDATE_LE_SCAN_DATA_NOTIFY:
                                if (mScanning) {
                                    for (BluetoothDataListener l : listeners) {
                                        l.onLeScanDataUpdate();
                                    }
                                }
                                Iterator<Map.Entry<String, DeviceBean>> it = scanDevice.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<String, DeviceBean> entry = it.next();
                                    DeviceBean deviceBean = entry.getValue();
                                    if (System.currentTimeMillis()-deviceBean.getAdvDateTime()>=10*1000) {//remove the offline device
                                        it.remove();
                                    }
                                }
                                dataHandler.sendEmptyMessageDelayed(UPDATE_LE_SCAN_DATA_NOTIFY, 1000);
                                break;
                                // Every 60 seconds the scan is stopped and restarted.
                                // scanLeDevice(true) then schedules the next restart and starts a
                                // new update loop.
                                case RESTART_SCAN_BLE_DEVICE:
                                    if (mScanning){
                                        mScanning = false;
                                        bluetoothAdapter.stopLeScan(leScanCallback);
                                        scanLeDevice(true);
                                    }
                                    break;
                                // Sent only after service discovery, so listeners hear of a
                                // connection once the characteristics are assigned.
                                case DEVICE_CONNECTED_NOTIFY:
                                    reCount = 0;
                                    bleStatus = BLE_STATUS_CONNECTED;
                                    for (BluetoothDataListener l : listeners) {
                                        l.onConnectedStatusChanged((String) msg.obj, true);
                                    }
                                    break;
                                // Trace from connectBLE's reCount of 3: the first three drops
                                // reconnect and leave 2, 1 and 0. The fourth drop is reported to
                                // listeners.
                                case DEVICE_RECONNECT_BLE:
                                    reCount--;
                                    mBLE.connect((String) msg.obj);
                                    break;
                                // Skipped when bleStatus is already DISCONNECTED, so a disconnect
                                // started by disconnectBLE does not reach listeners.
                                case DEVICE_DISCONNECT_NOTIFY:
                                    if (bleStatus!=BLE_STATUS_DISCONNECTED) {
                                        bleStatus = BLE_STATUS_DISCONNECTED;
                                        for (BluetoothDataListener l : listeners) {
                                            l.onConnectedStatusChanged((String) msg.obj, false);
                                        }
                                    }
                                    break;

                                // The Bundle keys read here must match the ones put by
                                // mOnDataAvailable.
                                case DEVICE_READ_DATA_NOTIFY:
                                    for (BluetoothDataListener l : listeners) {
                                        l.onCharacteristicRead(
                                                msg.getData().getString("address"),
                                                msg.getData().getString("uuid"),
                                                msg.getData().getString("readString"));
                                    }
                                    break;
                                case DEVICE_WRITE_DATA_NOTIFY:
                                    for (BluetoothDataListener l : listeners) {
                                        l.onCharacteristicWrite(
                                                msg.getData().getString("address"),
                                                msg.getData().getString("uuid"),
                                                msg.getData().getString("writeString"));
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Returning false lets Handler also run its own handleMessage, which
                            // does nothing for a plain Handler.
                            return false;
                        }
                    }
            );

    /**
     * Only services whose UUID string starts with "0000fff0" are scanned. fff6 gets notifications
     * switched on, and fff1, fff2, fff8 and fff9 are stored for the read and write methods.
     */
    private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover =
            new BluetoothLeClass.OnServiceDiscoverListener() {
                @Override
                public void onServiceDiscover(BluetoothGatt gatt) {
                    // Returns without posting the connected message, so listeners are never told
                    // of the connection.
                    if (mBLE.getSupportedGattServices() == null) {
                        return;
                    }
                    for (BluetoothGattService gattService : mBLE.getSupportedGattServices()) {
                        if (!gattService.getUuid().toString().startsWith("0000fff0")) {
                            continue;
                        }
                        for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                            if (gattCharacteristic.getUuid().toString()
                                    .startsWith("0000fff6")) {
                                // Every descriptor of fff6 receives ENABLE_NOTIFICATION_VALUE, but
                                // only if the local notification registration succeeded.
                                if (mBLE.setCharacteristicNotification(gattCharacteristic, true)) {
                                    final List<BluetoothGattDescriptor> descriptors =
                                            gattCharacteristic.getDescriptors();
                                    if (descriptors != null && descriptors.size() > 0) {
                                        for (BluetoothGattDescriptor dp : descriptors) {
                                            dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                            mBLE.writeDescriptor(dp);
                                        }
                                    }
                                }
                            } else if (gattCharacteristic.getUuid().toString()
                                    .startsWith("0000fff1")) {
                                f1Characteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().toString()
                                    .startsWith("0000fff2")) {
                                f2Characteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().toString()
                                    .startsWith("0000fff8")) {
                                f8Characteristic = gattCharacteristic;
                            } else if (gattCharacteristic.getUuid().toString()
                                    .startsWith("0000fff9")) {
                                f9Characteristic = gattCharacteristic;
                            }
                        }
                    }
                    Log.d(TAG, "OnServiceDiscoverListener:");
                    // The delay gives the descriptor writes above time to go out before listeners
                    // start issuing reads or writes.
                    dataHandler.sendMessageDelayed(
                            dataHandler.obtainMessage(DEVICE_CONNECTED_NOTIFY, gatt.getDevice().getAddress()),BLE_INTERVAL);
                }
            };

    /**
     * Turns characteristic values into hex strings and posts them to dataHandler in a Bundle.
     * Failed reads (status not GATT_SUCCESS) are dropped, reads are delivered after BLE_INTERVAL,
     * and writes are delivered at once.
     */
    private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable =
            new BluetoothLeClass.OnDataAvailableListener() {
                @Override
                public void onCharacteristicRead(
                        BluetoothGatt gatt,
                        BluetoothGattCharacteristic characteristic,
                        int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        String valueStr=SimpleTools.bytesToHex(characteristic.getValue());
                        Log.i(TAG,"onCharRead " + gatt.getDevice().getName()
                                + " read "
                                + characteristic.getUuid().toString()
                                + " -> " + valueStr);
                        Message msg = dataHandler.obtainMessage(DEVICE_READ_DATA_NOTIFY);
                        Bundle bundle = new Bundle();
                        bundle.putString("address", gatt.getDevice().getAddress());
                        bundle.putString("uuid", characteristic.getUuid().toString());
                        bundle.putString("readString", valueStr);
                        msg.setData(bundle);
                        dataHandler.sendMessageDelayed(msg,BLE_INTERVAL);
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    String valueStr=SimpleTools.bytesToHex(characteristic.getValue());
                    Log.i(TAG,"onCharWrite " + gatt.getDevice().getName()
                            + " Write "
                            + characteristic.getUuid().toString()
                            + " -> " +valueStr);
                    Message msg = dataHandler.obtainMessage(DEVICE_WRITE_DATA_NOTIFY);
                    Bundle bundle = new Bundle();
                    bundle.putString("address", gatt.getDevice().getAddress());
                    bundle.putString("uuid", characteristic.getUuid().toString());
                    bundle.putString("writeString", valueStr);
                    msg.setData(bundle);
                    dataHandler.sendMessage(msg);
                }
            };

    /**
     * While reCount is nonzero a drop triggers a reconnect after BLE_INTERVAL; at zero the
     * disconnect is posted for listeners.
     */
    private BluetoothLeClass.OnDisconnectListener mOnDisconnect =
            (gatt, status) -> {
                Log.d(TAG, "OnDisconnectListener:" + status + " " + reCount);
                if (reCount == 0) {
                    dataHandler.sendMessage(
                            dataHandler.obtainMessage(
                                    DEVICE_DISCONNECT_NOTIFY, gatt.getDevice().getAddress()));
                } else {
                    dataHandler.sendMessageDelayed(
                            dataHandler.obtainMessage(
                                    DEVICE_RECONNECT_BLE, gatt.getDevice().getAddress()),BLE_INTERVAL);
                }
            };

}
