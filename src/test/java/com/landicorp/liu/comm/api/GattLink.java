/*
 * Test helpers that fake a BLE reader for Robolectric. setUp clears the LE manager singletons and
 * turns on BLE and the adapter. attach installs an interceptor that builds the reader's GATT
 * services on each connection to the address. The reader's output becomes characteristic
 * notifications, and the manager's characteristic writes are passed to the reader. Every callback
 * to the app goes through one single-thread executor per connection, so callbacks run in the order
 * they were queued.
 */
package com.landicorp.liu.comm.api;

import static org.robolectric.Shadows.shadowOf;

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
import android.content.pm.PackageManager;

import com.landicorp.stub.LandiBleReader;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Joins a LandiBleReader to ShadowBluetoothGatt. The reader's GATT table is offered at its address,
 * and the GATT callbacks reach the manager on a thread of their own, after the call that caused
 * them has returned, as a phone's Bluetooth stack delivers them.
 */
public final class GattLink {
    /**
     * The standard client characteristic configuration descriptor, attached to every
     * characteristic so notifications can be switched on by writing it.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private GattLink() {
    }

    /** Bluetooth and BLE on, and no manager left from an earlier test (the managers are singletons). */
    public static BluetoothAdapter setUp(Context context) throws Exception {
        // The four LE manager variants keep static instances, which would otherwise carry a
        // connection from one test into the next.
        clearSingletons(LEBluetoothManager.class, LEBluetoothManager_Vendor.class, LEBluetoothManager_Raw.class,
                LEBluetoothManager_VendorRaw.class);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Forgets the single instance each class keeps (its static field of its own type). */
    public static void clearSingletons(Class<?>... classes) throws IllegalAccessException {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                // Matches static fields declared with exactly the class's own type; other static
                // state in the class is left as it is.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    // setAccessible lets private fields be set, and the null target is what set
                    // takes for a static field.
                    f.set(null, null);
                }
            }
        }
    }

    /** Makes the reader answer a GATT connection to the address. */
    public static void attach(Context context, String address, LandiBleReader reader, boolean credit, boolean health) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(address);
        // The interceptor runs when a GATT connection to this device is made. Everything below is
        // built per connection, so each one gets fresh characteristics and its own callback
        // thread.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
            BluetoothGattService service = new BluetoothGattService(LandiBleReader.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // The write characteristic takes both write with and without response.
            int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            add(service, characteristics, LandiBleReader.WRITE, write);
            add(service, characteristics, LandiBleReader.NOTIFY, notify);
            // The credit characteristic and the health service exist only when asked for. The map
            // records every characteristic added so the reader's output can find it by UUID.
            if (credit) {
                add(service, characteristics, LandiBleReader.CREDIT, write | notify);
            }
            shadowGatt.addDiscoverableService(service);
            if (health) {
                BluetoothGattService healthService = new BluetoothGattService(LandiBleReader.HEALTH_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                add(healthService, characteristics, LandiBleReader.HEALTH, notify);
                shadowGatt.addDiscoverableService(healthService);
            }
            // The shadow accepts notification setup only for characteristics allowed here, so
            // every one added is allowed.
            for (BluetoothGattCharacteristic c : characteristics.values()) {
                shadowGatt.allowCharacteristicNotification(c);
            }

            // The manager's own callback is kept before it is replaced, so the wrapper below can
            // pass every event on to it.
            BluetoothGattCallback app = shadowGatt.getGattCallback();
            // One daemon thread per connection keeps callbacks in order and does not hold the JVM
            // open at the end of the tests.
            ExecutorService stack = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "gatt-callbacks");
                t.setDaemon(true);
                return t;
            });
            // Bytes the reader sends on a UUID become that characteristic's value and reach the
            // manager as onCharacteristicChanged on the callback thread.
            reader.setOutput((uuid, value) -> stack.execute(() -> {
                BluetoothGattCharacteristic c = characteristics.get(uuid);
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c);
            }));
            // The shadow now calls this wrapper. Each method only queues the forward, so the call
            // that caused it returns before the manager sees the callback.
            shadowGatt.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    stack.execute(() -> app.onConnectionStateChange(g, status, newState));
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    stack.execute(() -> app.onServicesDiscovered(g, status));
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    stack.execute(() -> app.onDescriptorWrite(g, d, status));
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    // The value is read now, before queueing, so a later write that replaces the
                    // characteristic's value cannot change what this task hands to the reader.
                    byte[] value = c.getValue();
                    stack.execute(() -> {
                        // The manager sees the write confirmed before the reader gets the bytes.
                        // Any reply the reader queues from write therefore runs after this task.
                        app.onCharacteristicWrite(g, c, status);
                        reader.write(c.getUuid(), value);
                    });
                }
            });
            // The device is registered as connected on the GATT profile so connected-device
            // queries list it. notifyConnection then starts the connection-state callback.
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadowGatt.notifyConnection(address);
        });
    }

    private static void add(BluetoothGattService service, Map<UUID, BluetoothGattCharacteristic> characteristics,
                            UUID uuid, int properties) {
        // Each characteristic gets write permission and a CCC descriptor, and is added to the
        // service and to the map under its UUID; a repeated UUID would replace the earlier map
        // entry.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        characteristics.put(uuid, c);
    }
}
