/*
 * Runs Bluetooth LE scans and GATT connections for clients that bind to it, keeping one
 * BluetoothGatt per device address in gatts and the last known connection state in states. Each
 * binder call only starts an operation. Its outcome arrives in gattCallback or scanCallback and
 * goes out as a broadcast Intent carrying the address, the status and parcelable copies of the
 * objects involved. A main-looper Handler runs the scan and connect timeouts. Calls build on each
 * other: connectDevice first, discoverServices after the connected state is broadcast, and only
 * then can characteristics be found for writes and notifications.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Service BlueService binds: it does the GATT work for IDeviceCommand and broadcasts each
 * result, which the receivers in this package unpack. Connection states are BluetoothProfile's
 * (0 disconnected, 1 connecting, 2 connected).
 */
@SuppressLint("MissingPermission")
public class DeviceService extends Service {
    public static final String ACTION_DEVICE_DISCOVERED = "com.zaldalia.p27.lib.bluetooth4.ACTION_DEVICE_DISCOVERED";
    public static final String ACTION_STOP_DEVICE_SCAN = "com.zaldalia.p27.lib.bluetooth4.ACTION_STOP_DEVICE_SCAN";
    public static final String ACTION_SERVICES_DISCOVERED = "com.zaldalia.p27.lib.bluetooth4.ACTION_SERVICES_DISCOVERED";
    public static final String ACTION_CONNECTION_STATE = "com.zaldalia.p27.lib.bluetooth4.ACTION_CONNECTION_STATE";
    public static final String ACTION_READ_RSSI = "com.zaldalia.p27.lib.bluetooth4.ACTION_READ_RSSI";
    public static final String ACTION_CHARACTERISTIC_CHANGED = "com.zaldalia.p27.lib.bluetooth4.ACTION_CHARACTERISTIC_CHANGED";
    public static final String ACTION_CHARACTERISTIC_READ = "com.zaldalia.p27.lib.bluetooth4.ACTION_CHARACTERISTIC_READ";
    public static final String ACTION_CHARACTERISTIC_WRITE = "com.zaldalia.p27.lib.bluetooth4.ACTION_CHARACTERISTIC_WRITE";
    public static final String ACTION_ERROR = "com.zaldalia.p27.lib.bluetooth4.ACTION_ERROR";

    public static final String EXTRA_DEVICE = "device";
    public static final String EXTRA_DEVICE_ADDRESS = "deviceAddress";
    public static final String EXTRA_RSSI = "rssi";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_SERVICE = "service";
    public static final String EXTRA_SERVICES = "services";
    public static final String EXTRA_CHARACTERISTIC = "characteristic";
    public static final String EXTRA_CHARACTERISTICS = "characteristics";
    public static final String EXTRA_DESCRIPTOR = "descriptor";
    public static final String EXTRA_VALUE = "value";
    public static final String EXTRA_ERROR_CODE = "errorCode";
    public static final String EXTRA_ERROR_MESSAGE = "errorMessage";

    /** Reported when a connect fails or doesn't complete within its timeout. */
    public static final int ERROR_CONNECT = 102;

    /**
     * The standard Client Characteristic Configuration descriptor; writing it on the peripheral is
     * what turns its notifications on or off.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * One open GATT client per address. connectDevice adds entries; they are removed and closed on
     * a disconnected callback or on a connect timeout. Binder calls, GATT callbacks and
     * main-looper runnables all touch it.
     */
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<String, BluetoothGatt>();
    /**
     * Last state seen per address. Entries are overwritten but never removed, and an address with
     * no entry reads as disconnected through getConnectionState.
     */
    private final Map<String, Integer> states = new ConcurrentHashMap<String, Integer>();
    /**
     * Main looper, so both timeouts run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Every advertisement received is broadcast, so the same device may be reported many
            // times during one scan.
            sendBroadcast(new Intent(ACTION_DEVICE_DISCOVERED).putExtra(EXTRA_DEVICE, device).putExtra(EXTRA_RSSI, rssi));
        }
    };

    /**
     * Kept as a single instance so that stopScan can cancel the pending timeout with
     * removeCallbacks when a scan is stopped by hand.
     */
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private void stopScan() {
        // The pending timeout is cancelled first, so a manual stop is not followed by a second
        // stop and a second ACTION_STOP_DEVICE_SCAN.
        handler.removeCallbacks(scanTimeout);
        adapter().stopLeScan(scanCallback);
        sendBroadcast(new Intent(ACTION_STOP_DEVICE_SCAN));
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            // The state is recorded before anything else. That way the connect-timeout runnable,
            // which checks for STATE_CONNECTING, leaves a link that has already connected alone.
            states.put(address, newState);
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnected gatt is dropped and closed here, so the next connectDevice for
                // the address makes a fresh one.
                gatts.remove(address);
                gatt.close();
                // A failed connect also arrives as a disconnect, with a non-success status. For
                // example, status 133 with newState 0 gives an ACTION_ERROR with ERROR_CONNECT,
                // followed by the state broadcast below.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    error(ERROR_CONNECT, "connect failed", address);
                }
            }
            sendBroadcast(new Intent(ACTION_CONNECTION_STATE).putExtra(EXTRA_DEVICE_ADDRESS, address)
                    .putExtra(EXTRA_STATE, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The status is passed through as it came, so on a failed discovery the list may be
            // empty.
            ArrayList<BTServiceProfile> services = new ArrayList<BTServiceProfile>();
            for (BluetoothGattService service : gatt.getServices()) {
                services.add(new BTServiceProfile(service));
            }
            sendBroadcast(new Intent(ACTION_SERVICES_DISCOVERED).putExtra(EXTRA_DEVICE_ADDRESS, gatt.getDevice().getAddress())
                    .putParcelableArrayListExtra(EXTRA_SERVICES, services).putExtra(EXTRA_STATUS, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            characteristicEvent(ACTION_CHARACTERISTIC_WRITE, gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status of their own, so they are reported as GATT_SUCCESS.
            characteristicEvent(ACTION_CHARACTERISTIC_CHANGED, gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            sendBroadcast(new Intent(ACTION_READ_RSSI).putExtra(EXTRA_DEVICE_ADDRESS, gatt.getDevice().getAddress())
                    .putExtra(EXTRA_RSSI, rssi).putExtra(EXTRA_STATUS, status));
        }
    };

    private void characteristicEvent(String action, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The service is wrapped as it is, while the characteristic is snapshotted by
        // BTCharacteristicProfile. Its value therefore stays as it was when this event fired.
        sendBroadcast(new Intent(action).putExtra(EXTRA_DEVICE_ADDRESS, gatt.getDevice().getAddress())
                .putExtra(EXTRA_SERVICE, new BTServiceProfile(characteristic.getService()))
                .putExtra(EXTRA_CHARACTERISTIC, new BTCharacteristicProfile(characteristic))
                .putExtra(EXTRA_STATUS, status));
    }

    private void error(int code, String message, String address) {
        sendBroadcast(new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_CODE, code)
                .putExtra(EXTRA_ERROR_MESSAGE, message).putExtra(EXTRA_DEVICE_ADDRESS, address));
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Returns null when there is no gatt for the address, when the service is not found (as before
     * discovery) or when the characteristic is missing. A malformed UUID string makes
     * UUID.fromString throw.
     */
    private BluetoothGattCharacteristic characteristic(String address, String serviceUuid, String characteristicUuid) {
        BluetoothGatt gatt = gatts.get(address);
        BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    private final IDeviceCommand.Stub binder = new IDeviceCommand.Stub() {
        @Override
        public int getConnectionState(String address) {
            Integer state = states.get(address);
            return state == null ? BluetoothProfile.STATE_DISCONNECTED : state;
        }

        @Override
        public void connectDevice(final String address, long timeout) {
            // CONNECTING is set before connectGatt so that the timeout check below sees it.
            // autoConnect false asks for a direct connection attempt.
            states.put(address, BluetoothProfile.STATE_CONNECTING);
            gatts.put(address, adapter().getRemoteDevice(address).connectGatt(DeviceService.this, false, gattCallback));
            // timeout is in milliseconds. If the state is still CONNECTING when this runs, for
            // example with 10000 and no callback within ten seconds, the gatt is closed, the state
            // set to 0 and only an ACTION_ERROR goes out, with no state broadcast.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getConnectionState(address) == BluetoothProfile.STATE_CONNECTING) {
                        BluetoothGatt gatt = gatts.remove(address);
                        if (gatt != null) {
                            gatt.close();
                        }
                        states.put(address, BluetoothProfile.STATE_DISCONNECTED);
                        error(ERROR_CONNECT, "connect timeout", address);
                    }
                }
            }, timeout);
        }

        @Override
        public void disconnectDevice(String address) {
            BluetoothGatt gatt = gatts.get(address);
            if (gatt != null) {
                // Only asks for the disconnect; closing and removal from gatts happen when
                // onConnectionStateChange reports the disconnected state.
                gatt.disconnect();
            }
        }

        @Override
        public void readRemoteRSSI(String address) {
            BluetoothGatt gatt = gatts.get(address);
            if (gatt != null) {
                // The value arrives later through onReadRemoteRssi as ACTION_READ_RSSI.
                gatt.readRemoteRssi();
            }
        }

        @Override
        public void scanDevices(String[] serviceUuids, int timeout) {
            // A null filter scans for every advertising device.
            UUID[] filter = null;
            if (serviceUuids != null) {
                filter = new UUID[serviceUuids.length];
                for (int i = 0; i < serviceUuids.length; i++) {
                    filter[i] = UUID.fromString(serviceUuids[i]);
                }
            }
            adapter().startLeScan(filter, scanCallback);
            // timeout is in milliseconds; when it runs, scanTimeout stops the scan and broadcasts
            // ACTION_STOP_DEVICE_SCAN.
            handler.postDelayed(scanTimeout, timeout);
        }

        @Override
        public void stopDeviceScan() {
            stopScan();
        }

        @Override
        public void discoverServices(String address) {
            BluetoothGatt gatt = gatts.get(address);
            if (gatt != null) {
                gatt.discoverServices();
            }
        }

        @Override
        public void writeCharacteristicByteArray(String address, String serviceUuid, String characteristicUuid, byte[] value) {
            BluetoothGattCharacteristic characteristic = characteristic(address, serviceUuid, characteristicUuid);
            if (characteristic != null) {
                // The value is set on the shared characteristic object and then written. The
                // result comes back through onCharacteristicWrite as ACTION_CHARACTERISTIC_WRITE.
                characteristic.setValue(value);
                gatts.get(address).writeCharacteristic(characteristic);
            }
        }

        @Override
        public void setCharacteristicNotification(String address, String serviceUuid, String characteristicUuid, boolean enable) {
            BluetoothGattCharacteristic characteristic = characteristic(address, serviceUuid, characteristicUuid);
            if (characteristic == null) {
                return;
            }
            BluetoothGatt gatt = gatts.get(address);
            // This only tells the local stack to deliver notifications. The peripheral sends them
            // after the configuration descriptor below is written.
            gatt.setCharacteristicNotification(characteristic, enable);
            BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
            // Without that descriptor only the local flag changes.
            if (config != null) {
                config.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same in-process stub, which the client turns into IDeviceCommand
        // with Stub.asInterface.
        return binder;
    }
}
