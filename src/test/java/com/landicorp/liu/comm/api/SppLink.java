package com.landicorp.liu.comm.api;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.landicorp.stub.LandiSppReader;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Joins a LandiSppReader to the RFCOMM socket Robolectric hands out (one for every device), so
 * that whatever connects over classic Bluetooth talks to the reader.
 */
public final class SppLink {
    /**
     * Only one reader runs at a time; setUp stops the previous test's reader.
     */
    private static LandiSppReader sReader;

    private SppLink() {
    }

    /** Bluetooth on, no classic manager or reader left from an earlier test (the managers are singletons). */
    public static BluetoothAdapter setUp() throws Exception {
        if (sReader != null) {
            sReader.stop();
            sReader = null;
        }
        GattLink.clearSingletons(BluetoothManager.class, BluetoothManager_noAck.class, BluetoothManager_raw.class);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** The reader answers at the address, bonded with the phone already when bonded is true. */
    public static LandiSppReader attach(String address, LandiSppReader reader, boolean bonded) throws IOException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        if (bonded) {
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        }
        // The UUID does not matter, since the device hands out its one socket whatever UUID is
        // asked for.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // The reader reads what the manager writes to the socket and feeds its replies into the
        // socket's input.
        reader.start(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        sReader = reader;
        return reader;
    }

    /** The link drops: the reader goes silent and the system reports the reader's ACL gone. */
    public static void cut(Context context, String address) {
        // The reader is stopped before the broadcast, so no reply arrives after the link is
        // reported gone.
        sReader.stop();
        Intent intent = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        context.sendBroadcast(intent);
    }
}
