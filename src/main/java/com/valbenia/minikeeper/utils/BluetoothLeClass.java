/*
 * Wraps one Android BLE GATT client connection and passes its asynchronous events to optional
 * listeners. initialize must run first to get the adapter; connect then opens a GATT connection
 * and holds it in mBluetoothGatt, which every read, write and notification call uses. The callback
 * starts service discovery as soon as a connection is made, relays reads, writes and
 * notifications, and on disconnect also broadcasts an Intent with action "state". close releases
 * the connection and clears the shared handle.
 */
package com.valbenia.minikeeper.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class BluetoothLeClass {

     public static final int BLE_INTERVAL = 250;


    private final static String TAG = BluetoothLeClass.class.getSimpleName();
    public byte[] temp = null;
    int j = 0;
    public int i = 0;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Only one connection exists at a time: connect replaces it, and close sets it to null.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Used to get the Bluetooth system service, to open the GATT connection and to send
     * broadcasts.
     */
    private Context mContext;

    /**
     * Each listener slot holds one callback set through its setter; a null slot is skipped when
     * events arrive.
     */
    private OnConnectListener mOnConnectListener;
    private OnDisconnectListener mOnDisconnectListener;
    private OnServiceDiscoverListener mOnServiceDiscoverListener;
    private OnDataAvailableListener mOnDataAvailableListener;
    private OnRecvDataListerner mOnRecvDataListerner;
    private OnConnectingListener mOnConnectingListener;
    private OnWriteDataListener mOnWriteDataListerner;

    public BluetoothLeClass(Context c) {
        mContext = c;
    }

    public void setOnConnectListener(OnConnectListener l) {
        mOnConnectListener = l;
    }

    public void setOnConnectingListener(OnConnectingListener l) {
        mOnConnectingListener = l;
    }

    public void setOnWriteDataListener(OnWriteDataListener l) {
        mOnWriteDataListerner = l;
    }

    public void setOnDisconnectListener(OnDisconnectListener l) {
        mOnDisconnectListener = l;
    }

    public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
        mOnServiceDiscoverListener = l;
    }

    public void setOnDataAvailableListener(OnDataAvailableListener l) {
        mOnDataAvailableListener = l;
    }

    public void setOnRecvDataListener(OnRecvDataListerner l) {
        mOnRecvDataListerner = l;
    }

    public interface OnConnectListener {
        void onConnect(BluetoothGatt gatt);
    }

    public interface OnConnectingListener {
        void onConnecting(BluetoothGatt gatt);
    }

    /**
     * Unlike OnDataAvailableListener.onCharacteristicWrite, this write callback also receives the
     * GATT status.
     */
    public interface OnWriteDataListener {

        public void OnCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status);

    }

    public interface OnDisconnectListener {
        void onDisconnect(BluetoothGatt gatt, int status);
    }

    public interface OnServiceDiscoverListener {
        void onServiceDiscover(BluetoothGatt gatt);
    }

    /**
     * onCharacteristicRead is called both for read results and for notifications; a notification
     * arrives with status GATT_SUCCESS.
     */
    public interface OnDataAvailableListener {
        void onCharacteristicRead(BluetoothGatt gatt,
                                  BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicWrite(BluetoothGatt gatt,
                                   BluetoothGattCharacteristic characteristic);
    }

    public interface OnRecvDataListerner {

        public void OnCharacteristicRecv(BluetoothGatt bluetoothGatt,
                                         BluetoothGattCharacteristic bluetoothGattCharacteristic);
    }


    /**
     * Sends a broadcast whose action is the given string; the disconnect branch of the callback
     * uses "state".
     */
    void updatastata(String a){
        Intent intent = new Intent(a);
        mContext.sendBroadcast(intent);

    }

    /**
     * The manager is cached after the first lookup, but the adapter is fetched again on every
     * call. Returns false when either one is unavailable.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Returns false if initialize has not produced an adapter or the address is null.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // Any earlier connection is disconnected and closed first, so only one GATT client is kept
        // open.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }

        // autoConnect false asks for a direct connection attempt. The outcome arrives later in
        // onConnectionStateChange, and the result returned here only reports whether the request
        // was started.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");

        if (mBluetoothGatt != null) {
            if (mBluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }

        }
        // Reached only when connectGatt returns null: no connection was made.
        return false;
    }

    /**
     * Keeps the GATT object so it can reconnect; the disconnected state is reported later through
     * the callback. close must still be called to release it. Exceptions from the platform call
     * are ignored.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }


        System.out.println("disconnect");

        try {
            mBluetoothGatt.disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * After this call, the methods that check for a null connection return early until connect
     * runs again.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        try {
            mBluetoothGatt.close();
        } catch (Exception e) {
        }
        mBluetoothGatt = null;
    }

    /**
     * The value is delivered asynchronously to onCharacteristicRead in the callback below.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Only changes local delivery of notifications; the device usually also needs its client
     * configuration descriptor written through writeDescriptor.
     */
    public boolean setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        return mBluetoothGatt.setCharacteristicNotification(characteristic,
                enabled);
    }

    /**
     * Returns false when there is no connection or the characteristic is null. Completion is
     * reported in onCharacteristicWrite.
     */
    public boolean writeCharacteristic(
            BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        boolean status = false;
        if (mBluetoothGatt != null && bluetoothGattCharacteristic != null) {
            status = mBluetoothGatt
                    .writeCharacteristic(bluetoothGattCharacteristic);
        }
        return status;
    }

    /**
     * Requires an open connection from connect; unlike the other methods it does not check for
     * null.
     */
    public void writeDescriptor(BluetoothGattDescriptor descriptor) {
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Returns null when there is no connection, and the list stays empty until service discovery
     * has finished.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null)
            return null;
        return mBluetoothGatt.getServices();
    }

    /**
     * Android calls these methods on a Bluetooth binder thread, so every listener runs off the
     * main thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // The connect listener runs before discovery starts; the discovery result comes later
            // in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                if (mOnConnectListener != null)
                    mOnConnectListener.onConnect(gatt);
                Log.i(TAG, "Connected to GATT server.");

                // discoverServices is called inside the print statement, so its boolean result is
                // what gets printed.
                System.out.println("Attempting to start service discovery:"
                        + gatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                if (mOnDisconnectListener != null)
                    mOnDisconnectListener.onDisconnect(gatt, status);

                System.out.println("Disconnected from GATT server.");

                // The broadcast is sent after the disconnect listener has run.
                updatastata("state");
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                if (mOnConnectingListener != null)
                    mOnConnectingListener.onConnecting(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery, or a successful one with no listener set, only logs the status.
            if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscoverListener != null) {

                mOnServiceDiscoverListener.onServiceDiscover(gatt);

            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (mOnDataAvailableListener != null)
                mOnDataAvailableListener.onCharacteristicRead(gatt,
                        characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Both write listeners are notified, the status-aware one first.
            if (mOnWriteDataListerner != null)
                mOnWriteDataListerner.OnCharacteristicWrite(gatt,
                        characteristic, status);
            if (mOnDataAvailableListener != null)
                mOnDataAvailableListener.onCharacteristicWrite(gatt,
                        characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // A notification goes to the data listener as a successful read and then to the
            // receive listener, so a class registered for both gets it twice.
            if (mOnDataAvailableListener != null)
                mOnDataAvailableListener.onCharacteristicRead(gatt,
                        characteristic, BluetoothGatt.GATT_SUCCESS);
            if (mOnRecvDataListerner != null) {
                mOnRecvDataListerner.OnCharacteristicRecv(gatt,
                        characteristic);
            }
        }


    };
}
