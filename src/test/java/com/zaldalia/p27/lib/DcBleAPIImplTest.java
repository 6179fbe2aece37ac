/*
 * Checks DcBleAPIImpl over Robolectric's Bluetooth LE shadows: scanning, connecting, one request
 * and reply, disconnecting and reconnecting. Each listener event is logged as its action, plus the
 * device address when the payload is a DcBleDevice, and the test asserts on that sequence. The
 * GATT callback is wrapped so that every characteristic write is also handed to an LkReader, whose
 * full reply is then fed back as notifications in 20-byte pieces. writeCharacteristic blocks until
 * the reply is assembled, so it runs on its own thread while the test feeds the notifications.
 */
package com.zaldalia.p27.lib;

import static com.zaldalia.p27.lib.ReaderLink.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;

import com.zaldalia.p27.lib.bluetooth4.BlueService;
import com.zaldalia.p27.lib.bluetooth4.BleUuid;
import com.zaldalia.p27.lib.bluetooth4.DcBleAPIImpl;
import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.bluetooth4.DeviceService;
import com.zaldalia.p27.lib.util.DCPackageOrder;
import com.zaldalia.p27.reader.LkReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DcBleAPIImplTest {
    final List<String> events = new CopyOnWriteArrayList<>();

    /** BlueService's reply watchdog starts once the request is out and the receive buffer is reset. */
    static boolean replyAwaited() {
        // Looks through the stacks of all live threads for a run frame in any nested or anonymous
        // class of BlueService.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(f -> f.getClassName().startsWith(BlueService.class.getName() + "$") && f.getMethodName().equals("run"));
    }

    @Test
    public void scansConnectsWritesAndDisconnects() throws Exception {
        Application app = app();
        // Binding DeviceService is answered with the binder of a service built by Robolectric, so
        // DcBleAPIImpl's bind succeeds inside the test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class),
                Robolectric.buildService(DeviceService.class).create().get().onBind(null));
        DcBleAPIImpl api = new DcBleAPIImpl(app);
        api.setDcBleListener(ble -> events.add(ble.getAction()
                + (ble.getBiz() instanceof DcBleDevice ? " " + ((DcBleDevice) ble.getBiz()).getAddress() : "")));
        // The test waits for the first expected action, 8, before it starts scanning.
        await(() -> events.contains("8"));

        api.startScan(Collections.singletonList(BleUuid.SPP_SERVICE), 10000);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // Reports the device to the shadow adapter's LE scan callback with RSSI -60 and an empty
        // scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        await(() -> events.contains("0 " + ADDRESS));

        api.connect(ADDRESS);
        // connect opened the first GATT for the device, and the SPP service with its write and
        // notify characteristics is then made discoverable on it.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService spp = new BluetoothGattService(UUID.fromString(BleUuid.SPP_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(BleUuid.SPP_WRITE_SERVICE),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(BleUuid.SPP_READ_SERVICE),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        spp.addCharacteristic(write);
        spp.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(spp);
        LkReader reader = reader();
        AtomicReference<byte[]> reply = new AtomicReference<>();
        BluetoothGattCallback service = shadowGatt.getGattCallback();
        // The wrapper forwards connection, discovery and write callbacks to the API's own
        // callback. On each write it also gives the latest written bytes to the reader and keeps
        // any non-null answer as the complete reply.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                service.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                service.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] answer = reader.receive(shadowGatt.getLatestWrittenBytes());
                if (answer != null) {
                    reply.set(answer);
                }
                service.onCharacteristicWrite(g, c, status);
            }
        });
        // Notifying the connection runs the wrapped callbacks until the API reports action 6 for
        // the address.
        shadowGatt.notifyConnection(ADDRESS);
        await(() -> events.contains("6 " + ADDRESS));

        // Builds a framed request that carries 25 data bytes.
        byte[] request = DCPackageOrder.getLRCSendOrder('L', 'K', '/', (char) 0xF1, (char) 0x01, (char) 1,
                LkReader.hex("01020304050607080910111213141516171819202122232425"), (char) 3);
        FutureTask<byte[]> writing = new FutureTask<>(() -> api.writeCharacteristic(request, 5));
        new Thread(writing).start();
        // Notifications go out only once the reader has replied and the watchdog is running, so
        // the receive buffer is not reset after they arrive.
        await(() -> reply.get() != null && replyAwaited());
        byte[] answer = reply.get();
        // Sends the reply in slices of at most 20 bytes; a 45-byte reply, for example, goes out as
        // 20, 20 and 5.
        for (int i = 0; i < answer.length; i += 20) {
            notify.setValue(Arrays.copyOfRange(answer, i, Math.min(answer.length, i + 20)));
            service.onCharacteristicChanged(gatt, notify);
        }
        await(writing::isDone);
        assertArrayEquals(answer, writing.get());
        // Bytes from index 10 up to the last two form the TLV body, whose tag 01 must hold the
        // DSN.
        assertArrayEquals(DSN.getBytes(), LkReader.parse(Arrays.copyOfRange(answer, 10, answer.length - 2)).get("01"));

        api.disConnect(ADDRESS);
        await(() -> events.contains("5"));
        // The full sequence is 8, the scan hit, the connection, and then 5 after disconnecting.
        assertEquals("[8, 0 " + ADDRESS + ", 6 " + ADDRESS + ", 5]", events.toString());

        // A new scan forgets the reader; it connects again by its known address.
        events.clear();
        api.startScan(Collections.singletonList(BleUuid.SPP_SERVICE), 10000);
        api.connect(ADDRESS);
        // The second connect opens a new GATT at index 1, which gets the same service before
        // connecting.
        ShadowBluetoothGatt again = shadowOf(shadowOf(device).getBluetoothGatts().get(1));
        again.addDiscoverableService(spp);
        again.notifyConnection(ADDRESS);
        await(() -> events.contains("6 " + ADDRESS));
    }
}
