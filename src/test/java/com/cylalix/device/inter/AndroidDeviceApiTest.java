package com.cylalix.device.inter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.cylalix.audio.ReaderJack;
import com.cylalix.bluetooth.manage.BlueToothManage;
import com.cylalix.bluetooth.manage.inter.BlueToothManageInterface;
import com.cylalix.reader.CcidCardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AndroidDeviceApiTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private static final byte[] ATR = {0x3B, 0x02, 0x14, 0x50};
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x03, (byte) 0xA0, 0x00, 0x01};
    /** The FCI the card builds for that SELECT: the name it was given, then 90 00. */
    private static final byte[] SELECTED = {0x6F, 0x05, (byte) 0x84, 0x03, (byte) 0xA0, 0x00, 0x01, (byte) 0x90, 0x00};

    private final Application app = RuntimeEnvironment.getApplication();

    /** A card that answers a SELECT by name with an FCI naming it, anything else with 6D 00. */
    private static byte[] card(byte[] apdu) {
        if (apdu.length < 5 || apdu[1] != (byte) 0xA4) {
            return new byte[]{0x6D, 0x00};
        }
        int length = apdu[4];
        byte[] fci = new byte[length + 6];
        fci[0] = 0x6F;
        fci[1] = (byte) (length + 2);
        fci[2] = (byte) 0x84;
        fci[3] = (byte) length;
        System.arraycopy(apdu, 5, fci, 4, length);
        fci[length + 4] = (byte) 0x90;
        return fci;
    }

    private BluetoothDevice bluetoothOn() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter.getRemoteDevice(ADDRESS);
    }

    /**
     * Plays the reader at the far end of Robolectric's RFCOMM socket, and the system's reports of
     * the reader's ACL link going up and down with it.
     */
    private void serveRfcomm(BluetoothDevice device, CcidCardReader reader) throws Exception {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket shadow = shadowOf(socket);
        Thread link = new Thread(() -> {
            try {
                while (!socket.isConnected()) {
                    Thread.sleep(5);
                }
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                InputStream fromPhone = shadow.getOutputStreamSink();
                OutputStream toPhone = shadow.getInputStreamFeeder();
                while (socket.isConnected()) {
                    int available = fromPhone.available();
                    if (available == 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    byte[] heard = new byte[available];
                    fromPhone.read(heard);
                    toPhone.write(reader.hear(heard));
                    toPhone.flush();
                }
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        link.setDaemon(true);
        link.start();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void blueToothReaderSession() throws Exception {
        BluetoothDevice device = bluetoothOn();
        CcidCardReader reader = new CcidCardReader();
        reader.insert(ATR, AndroidDeviceApiTest::card);
        serveRfcomm(device, reader);
        AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<>();
        // Way 2, the secure socket by UUID, is the socket Robolectric's device hands out.
        assertTrue(api.init(app, "BlueToothDevice", "2"));
        BlueToothManageInterface<Boolean, Context, Object> bt = (BlueToothManageInterface<Boolean, Context, Object>) api.getDelegate();
        ReaderJack.drive(10, () -> {
            assertTrue(api.connect(device));
            assertTrue(bt.isConnected());
            assertArrayEquals(ATR, bt.powerOn());
            byte[] reply = new byte[300];
            int length = api.transCommand(SELECT, SELECT.length, reply, 3000);
            assertArrayEquals(SELECTED, Arrays.copyOf(reply, length));
            assertTrue(bt.setDeviceParam());
            assertTrue(bt.powerOff());
            assertTrue(api.cancel());
            assertTrue(api.disConnect());
            assertFalse(bt.isConnected());
            return null;
        });
    }

    @Test
    public void blueToothConnectFailsWhenNoReaderAnswers() throws Exception {
        BluetoothDevice device = bluetoothOn();
        // Nothing answers at the address: the socket cannot connect.
        device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<>();
        assertTrue(api.init(app, "BlueToothDevice", "2"));
        BlueToothManage<?, ?, ?> bt = (BlueToothManage<?, ?, ?>) api.getDelegate();
        bt.forbidMultiConnectTypes(true);
        try {
            assertFalse(api.connect(device));
            assertFalse(bt.isConnected());
        } finally {
            bt.forbidMultiConnectTypes(false);
        }
    }

    @Test
    public void unknownDeviceNameIsRefused() {
        AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<>();
        assertFalse(api.init(app, "SerialDevice"));
        assertEquals(-15, api.transCommand(SELECT, SELECT.length, new byte[16], 1000));
    }
}
