/*
 * Runs BluetoothSearchUtil.startDiscovery on its own thread with the adapter off, broadcasts that
 * the adapter is on until the call returns 0, then sends discovery broadcasts with one device
 * found twice and checks that it is reported once before completion.
 */
package com.landicorp.mpos.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.landicorp.mpos.readerBase.Listeners;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSearchUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Listeners l = new Listeners();

    @Test
    public void switchesBluetoothOnAndReportsEachDeviceOnceThenCompletes() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        BluetoothSearchUtil util = new BluetoothSearchUtil();
        BluetoothSearchUtil.DeviceSearchListener listener = l.of(BluetoothSearchUtil.DeviceSearchListener.class);
        // Starts at 1, so a 0 afterwards proves startDiscovery returned and stored its result.
        AtomicInteger started = new AtomicInteger(1);
        Thread search = new Thread(() -> started.set(util.startDiscovery(listener, 5000, context)));
        search.start();
        // The stack reports the adapter on, as it does once enable() has worked.
        Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        // A broadcast sent before startDiscovery registers its receiver is missed, so STATE_ON is
        // repeated every 100 ms until the thread ends.
        while (search.isAlive()) {
            context.sendBroadcast(on);
            search.join(100);
        }
        assertEquals(0, started.get());

        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        context.sendBroadcast(found);
        // A second discoverOneDevice for this repeat would make the next("discoverComplete") check
        // fail.
        context.sendBroadcast(found);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(device, l.next("discoverOneDevice")[0]);
        l.next("discoverComplete");
        util.stopDiscovery();
        // Idling after stopDiscovery runs any callback still posted, so nothingMore sees it.
        shadowOf(Looper.getMainLooper()).idle();
        l.nothingMore();
    }
}
