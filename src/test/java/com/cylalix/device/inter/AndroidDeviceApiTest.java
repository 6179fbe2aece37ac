/*
 * Drives AndroidDeviceApi through each transport that init selects by name: classic Bluetooth
 * RFCOMM, USB CCID, BLE GATT and the audio jack. For the first three, a CcidCardReader holding the
 * card() function is wired to Robolectric: a thread serving the shadow socket's streams, a shadow
 * USB connection, or an intercepted GATT callback. Each test initialises the facade, takes the
 * manager init chose from getDelegate, and runs the SDK's blocking calls inside ReaderJack.drive,
 * as Events.await does, to wait with the main looper running. The SELECT and SELECTED pair is the
 * round-trip check on every transport. The failure tests check that connect reports false, and
 * that transCommand returns an error code, when no reader answers, when the GATT table lacks the
 * reader's service, or when the device name is unknown.
 */
package com.cylalix.device.inter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.cylalix.audio.ReaderJack;
import com.cylalix.bluetooth.manage.BlueToothManage;
import com.cylalix.bluetooth.manage.inter.BlueToothManageInterface;
import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.reader.CcidCardReader;
import com.cylalix.tyblelib.DeviceBLEApi;
import com.cylalix.tyblelib.configs.BleUuids;
import com.cylalix.usb.manage.USBManageInterface;
import com.cylalix.usb.util.OnOpenListener;
import com.cylalix.usb.util.USBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AndroidDeviceApiTest {
    /**
     * The BLE tests connect by this string, so it must be the address of the device returned by
     * bluetoothOn and handed to attachGatt and advertise.
     */
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    /**
     * powerOn must return exactly these bytes, since the reader reports them as the card's answer
     * to reset when it is inserted.
     */
    private static final byte[] ATR = {0x3B, 0x02, 0x14, 0x50};
    /**
     * An ISO 7816 SELECT by name: CLA 00, INS A4, P1 04, P2 00, Lc 03 and then the three name
     * bytes. card() copies these three bytes into its FCI.
     */
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x03, (byte) 0xA0, 0x00, 0x01};
    /** The FCI the card builds for that SELECT: the name it was given, then 90 00. */
    private static final byte[] SELECTED = {0x6F, 0x05, (byte) 0x84, 0x03, (byte) 0xA0, 0x00, 0x01, (byte) 0x90, 0x00};

    /**
     * Serves as the facade's context, takes the permission grants, and carries the system
     * broadcasts that the SDK listens for.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A card that answers a SELECT by name with an FCI naming it, anything else with 6D 00. */
    private static byte[] card(byte[] apdu) {
        // The length check keeps apdu[4] in range. Only INS is tested, so an A4 command with any
        // P1 still gets an FCI.
        if (apdu.length < 5 || apdu[1] != (byte) 0xA4) {
            return new byte[]{0x6D, 0x00};
        }
        // Lc is read as a signed byte, which makes the arithmetic below hold for values up to 127.
        // SELECT carries 3.
        int length = apdu[4];
        // Worked case for Lc 3: 9 bytes, namely 6F, 05 (3 plus the 84 tag and its length byte),
        // 84, 03, A0 00 01, 90, 00. This is SELECTED.
        byte[] fci = new byte[length + 6];
        fci[0] = 0x6F;
        fci[1] = (byte) (length + 2);
        fci[2] = (byte) 0x84;
        fci[3] = (byte) length;
        System.arraycopy(apdu, 5, fci, 4, length);
        // fci[length + 5] is never written, so it keeps the 0 from array creation and supplies the
        // 00 of the status word.
        fci[length + 4] = (byte) 0x90;
        return fci;
    }

    /**
     * Used inside polling loops. On interrupt it sets the thread's flag again instead of throwing,
     * so callers need no checked exception.
     */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Grants the connect and scan permissions, switches the shadow adapter on, and returns the
     * remote device at ADDRESS.
     */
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
        // The UUID is never checked. The test relies on the SDK's RFCOMM socket for this device
        // being this same socket, which is why closing it beforehand makes connect fail in
        // blueToothConnectFailsWhenNoReaderAnswers.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket shadow = shadowOf(socket);
        Thread link = new Thread(() -> {
            try {
                // Waits until the SDK has connected the socket, then announces ACL up the way the
                // system would.
                while (!socket.isConnected()) {
                    Thread.sleep(5);
                }
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                // The shadow's streams are crossed: the sink holds what the phone wrote, and the
                // feeder supplies what the phone will read.
                InputStream fromPhone = shadow.getOutputStreamSink();
                OutputStream toPhone = shadow.getInputStreamFeeder();
                while (socket.isConnected()) {
                    // Polling available() lets the loop see the socket close instead of blocking
                    // in read. Each batch that has arrived goes to hear whole, so a request
                    // written in two pieces reaches the reader as two pieces.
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
                // The stream ends with the link, as a closed socket's does.
                toPhone.close();
                // Sent after toPhone is closed, so the SDK sees its read stream end before it gets
                // the ACL broadcast.
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            } catch (Exception e) {
                // The exception ends only this daemon thread. The test sees it only through the
                // SDK's calls failing.
                throw new IllegalStateException(e);
            }
        });
        // As a daemon, a thread still polling after its test has finished does not hold the JVM
        // open.
        link.setDaemon(true);
        link.start();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void blueToothReaderSession() throws Exception {
        BluetoothDevice device = bluetoothOn();
        CcidCardReader reader = new CcidCardReader();
        // The card goes in before connecting, so powerOn has an ATR to return.
        reader.insert(ATR, AndroidDeviceApiTest::card);
        serveRfcomm(device, reader);
        AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<>();
        // Way 2, the secure socket by UUID, is the socket Robolectric's device hands out.
        assertTrue(api.init(app, "BlueToothDevice", "2"));
        // The facade does not expose powerOn, powerOff, setDeviceParam or isConnected, so the test
        // casts the delegate to reach them.
        BlueToothManageInterface<Boolean, Context, Object> bt = (BlueToothManageInterface<Boolean, Context, Object>) api.getDelegate();
        ReaderJack.drive(10, () -> {
            assertTrue(api.connect(device));
            assertTrue(bt.isConnected());
            assertArrayEquals(ATR, bt.powerOn());
            byte[] reply = new byte[300];
            // transCommand returns the reply's length. The 300-byte buffer only has to hold the
            // 9-byte FCI.
            int length = api.transCommand(SELECT, SELECT.length, reply, 3000);
            assertArrayEquals(SELECTED, Arrays.copyOf(reply, length));
            assertTrue(bt.setDeviceParam());
            assertTrue(bt.powerOff());
            // cancel is called while the link is still up, before disConnect closes it and
            // isConnected turns false.
            assertTrue(api.cancel());
            assertTrue(api.disConnect());
            assertFalse(bt.isConnected());
            return null;
        });
    }

    @Test
    public void blueToothReaderPickedInTheDeviceDialogConnects() throws Exception {
        BluetoothDevice device = bluetoothOn();
        serveRfcomm(device, new CcidCardReader());
        AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<>();
        // Dialogs on, toasts off, discovery started by init.
        assertTrue(api.init(app, "BlueToothDevice", "2", null, "1", "0", true));
        BlueToothManage<?, ?, ?> bt = (BlueToothManage<?, ?, ?>) api.getDelegate();
        try {
            // The ACTION_FOUND broadcast puts the device in the SDK's list. Idling the main looper
            // lets the picker dialog appear with that single entry.
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(1, dialog.getListView().getCount());
            // Picking the row and pressing the positive button starts the connection. It is not
            // finished when performClick returns, so the loop below polls isConnected.
            shadowOf(dialog).clickOnItem(0);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ReaderJack.drive(10, () -> {
                while (!bt.isConnected()) {
                    pause(5);
                }
                return null;
            });
            // Once the picked reader is connected, the dialog has been dismissed.
            assertFalse(dialog.isShowing());
            assertTrue(ReaderJack.drive(10, api::disConnect));
        } finally {
            // BlueToothConfig is static and outlives this test, so the dialog and scan settings
            // made by init are reset in finally even if an assertion failed.
            BlueToothConfig.setDialogVisibleConfig(0);
            BlueToothConfig.setInitWithBTScan(false);
        }
    }

    @Test
    public void blueToothConnectFailsWhenNoReaderAnswers() throws Exception {
        BluetoothDevice device = bluetoothOn();
        // Nothing answers at the address: the socket cannot connect.
        device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<>();
        assertTrue(api.init(app, "BlueToothDevice", "2"));
        BlueToothManage<?, ?, ?> bt = (BlueToothManage<?, ?, ?>) api.getDelegate();
        // This setting is switched on only for this test, and finally sets it back to false for
        // the tests that follow.
        bt.forbidMultiConnectTypes(true);
        try {
            assertFalse(api.connect(device));
            assertFalse(bt.isConnected());
        } finally {
            bt.forbidMultiConnectTypes(false);
        }
    }

    /**
     * Robolectric's USB connection only takes bytes out; this one also reads what the reader
     * answers from the bulk-in endpoint, as much as is there.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowCcidConnection extends ShadowUsbDeviceConnection {
        /**
         * Robolectric builds the shadow itself, so the reader reaches it through this static
         * field, which must be set before init opens the device.
         */
        static CcidCardReader reader;
        /**
         * Bytes the reader has answered that the host has not yet read. OUT transfers append to
         * the end, and IN transfers take from the front.
         */
        private byte[] answers = new byte[0];

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // getDirection keeps only bit 0x80 of the endpoint address, so 0x02 is OUT and 0x81 is
            // IN. An OUT transfer always reports all length bytes as sent.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] heard = reader.hear(Arrays.copyOf(buffer, length));
                byte[] all = Arrays.copyOf(answers, answers.length + heard.length);
                System.arraycopy(heard, 0, all, answers.length, heard.length);
                answers = all;
                return length;
            }
            // An IN transfer returns whatever is queued, up to length, and ignores timeout. For
            // example, with 10 bytes queued and length 64 it returns 10 and empties the queue;
            // with nothing queued it returns 0.
            int count = Math.min(length, answers.length);
            System.arraycopy(answers, 0, buffer, 0, count);
            answers = Arrays.copyOfRange(answers, count, answers.length);
            return count;
        }
    }

    /** A smart-card reader (interface class 11) with a bulk pair, as the host enumerates it. */
    private static UsbDevice ccidDevice(int vendorId, int productId) {
        // The test's SDK call looks for a reader by this interface class, and by the two bulk
        // endpoints (0x81 in, 0x02 out, 64-byte packets) added next.
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{ccid});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "Cylalix", "CCID reader",
                "1.00", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Records what the host hears of the USB reader. */
    private static class Events implements OnOpenListener {
        /**
         * Written by the SDK's callbacks and read by await's polling loop, which may run on other
         * threads. The copy-on-write list lets each side see a consistent list.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        public void onOpened() {
            heard.add("opened");
        }

        public void onDenied() {
            heard.add("denied");
        }

        public void onDetached() {
            heard.add("detached");
        }

        public void onClosed() {
            heard.add("closed");
        }

        public void onCardOn() {
            heard.add("card on");
        }

        public void onCardOff() {
            heard.add("card off");
        }

        /** Waits, with the main looper running, until the events so far are these. */
        void await(String... events) throws Exception {
            ReaderJack.drive(10, () -> {
                // The whole list is compared, so an extra event or a different order keeps the
                // loop waiting.
                while (!heard.equals(Arrays.asList(events))) {
                    Thread.sleep(10);
                }
                return null;
            });
        }
    }

    @Test
    @Config(shadows = ShadowCcidConnection.class)
    @SuppressWarnings("unchecked")
    public void usbReaderSession() throws Exception {
        UsbManager usb = app.getSystemService(UsbManager.class);
        UsbDevice device = ccidDevice(0x1234, 0x5678);
        // The device is added without permission, so the SDK has to request it before it can open
        // the reader.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        CcidCardReader reader = new CcidCardReader();
        ShadowCcidConnection.reader = reader;
        Events events = new Events();
        AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<>();
        assertTrue(api.init(app, "USBDevice", new int[]{0x1234}, new int[]{0x5678}, events));
        // The SDK finds the reader and asks for it; the user allows it.
        ReaderJack.drive(10, () -> {
            // Compared by identity: the SDK has found the reader once it has stored the very
            // object added to the shadow manager.
            while (USBUtil.mUsbDevice != device) {
                Thread.sleep(10);
            }
            return null;
        });
        // The shadow manager is granted permission first, so the SDK's open succeeds once the
        // broadcast below reports the grant.
        usb.grantPermission(device);
        app.sendBroadcast(new Intent(USBUtil.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        events.await("opened");
        // No card is present when the device opens. Each insert and remove must then give exactly
        // one card on or card off event, in order.
        reader.insert(ATR, AndroidDeviceApiTest::card);
        events.await("opened", "card on");
        reader.remove();
        events.await("opened", "card on", "card off");
        reader.insert(ATR, AndroidDeviceApiTest::card);
        events.await("opened", "card on", "card off", "card on");

        USBManageInterface<Boolean, Context, Object> manage = (USBManageInterface<Boolean, Context, Object>) api.getDelegate();
        ReaderJack.drive(10, () -> {
            byte[] reply = new byte[300];
            // The SDK's bulk transfers for this exchange go through ShadowCcidConnection, which
            // passes them to the reader.
            int length = api.transCommand(SELECT, SELECT.length, reply, 3000);
            assertArrayEquals(SELECTED, Arrays.copyOf(reply, length));
            assertTrue(manage.reset());
            assertTrue(api.cancel());
            assertTrue(api.disConnect());
            return null;
        });
        // Only the last event is checked, since disConnect adds closed after the earlier events.
        assertEquals("closed", events.heard.get(events.heard.size() - 1));
    }

    /**
     * Offers the reader's GATT table at its address. The GATT callbacks reach the SDK on a thread of
     * their own, after the call that caused them has returned, as from a phone's Bluetooth stack;
     * the reader answers in notifications of 20 bytes.
     */
    private static void attachGatt(BluetoothDevice device, CcidCardReader reader, String serviceUuid) {
        // The interceptor runs on each connectGatt, so every new BluetoothGatt gets its own
        // service, characteristics and stack thread.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                    UUID.fromString(BleUuids.getReadCharacteristicUuid()), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuids.getNotifyDescriptorUuid()),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleUuids.getWriteCharacteristicUuid()),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadow.addDiscoverableService(service);
            // The SDK's callback is kept and replaced by a wrapper that queues each event on the
            // single stack thread. Events keep their order and arrive only after the call that
            // caused them has returned.
            BluetoothGattCallback sdk = shadow.getGattCallback();
            ExecutorService stack = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task);
                thread.setDaemon(true);
                return thread;
            });
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    stack.execute(() -> sdk.onConnectionStateChange(g, status, state));
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    stack.execute(() -> sdk.onServicesDiscovered(g, status));
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                    stack.execute(() -> sdk.onDescriptorWrite(g, descriptor, status));
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                    // The value is read now, before the hand-off, because a later write can
                    // replace it before the stack thread runs.
                    byte[] heard = written.getValue();
                    stack.execute(() -> {
                        sdk.onCharacteristicWrite(g, written, status);
                        byte[] answer = reader.hear(heard);
                        // Worked case: a 9-byte FCI goes out as one notification, and a 45-byte
                        // answer goes out as 20, 20 and 5 bytes.
                        for (int at = 0; at < answer.length; at += 20) {
                            notify.setValue(Arrays.copyOfRange(answer, at, Math.min(at + 20, answer.length)));
                            sdk.onCharacteristicChanged(g, notify);
                        }
                    });
                }
            });
            // The connection is reported from the stack thread 100 ms after connectGatt, never
            // during the call itself.
            stack.execute(() -> {
                pause(100);
                shadow.notifyConnection(device.getAddress());
            });
        });
    }

    /** The reader advertises once a scan is on. */
    private static void advertise(BluetoothDevice device) {
        // Waits until the SDK has registered an LE scan, then reports the device once, with RSSI
        // -60 and an empty scan record.
        Thread advertiser = new Thread(() -> {
            ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
            while (adapter.getLeScanCallbacks().isEmpty()) {
                pause(5);
            }
            adapter.getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        });
        advertiser.setDaemon(true);
        advertiser.start();
    }

    @Test
    public void bleReaderSession() throws Exception {
        BluetoothDevice device = bluetoothOn();
        CcidCardReader reader = new CcidCardReader();
        reader.insert(ATR, AndroidDeviceApiTest::card);
        attachGatt(device, reader, BleUuids.getServiceUuid());
        advertise(device);
        AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<>();
        assertTrue(api.init(app, "BleDevice"));
        DeviceBLEApi ble = (DeviceBLEApi) api.getDelegate();
        ReaderJack.drive(10, () -> {
            // The scan has to run for its 500 ms window and return just the advertised device.
            assertArrayEquals(new BluetoothDevice[]{device}, ble.scan(500));
            assertTrue(api.connect(ADDRESS));
            byte[] reply = new byte[300];
            int length = api.transCommand(SELECT, SELECT.length, reply, 3000);
            assertArrayEquals(SELECTED, Arrays.copyOf(reply, length));
            assertTrue(api.disConnect());
            assertFalse(ble.isConnected());
            // connected again, the link is lost with a supervision timeout (status 8)
            assertTrue(api.connect(ADDRESS));
            // The most recent BluetoothGatt belongs to the second connect. Its getGattCallback is
            // the forwarding wrapper, so the drop reaches the SDK on the stack thread, hence the
            // polling that follows.
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            BluetoothGatt gatt = gatts.get(gatts.size() - 1);
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
            // Polls for up to 100 rounds of 10 ms for the SDK to mark the link down.
            for (int i = 0; i < 100 && ble.isConnected(); i++) {
                pause(10);
            }
            assertFalse(ble.isConnected());
            return null;
        });
    }

    @Test
    public void bleConnectFailsWithoutTheReadersService() throws Exception {
        BluetoothDevice device = bluetoothOn();
        // The standard Battery Service UUID is offered instead of BleUuids.getServiceUuid(), so
        // the reader's characteristics are never found.
        attachGatt(device, new CcidCardReader(), "0000180f-0000-1000-8000-00805f9b34fb");
        AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<>();
        assertTrue(api.init(app, "BleDevice"));
        assertFalse(ReaderJack.drive(10, () -> api.connect(ADDRESS)));
        // After the refused connect, transCommand returns NOT_CONNECTED instead of sending
        // anything.
        assertEquals(DeviceBLEApi.NOT_CONNECTED, api.transCommand(SELECT, SELECT.length, new byte[16], 1000));
    }

    @Test
    public void audioReaderThroughTheFacade() throws Exception {
        // The reply is expected to be this request's last two bytes, 5A 0F, followed by 90 00.
        byte[] wrapped = {(byte) 0xF0, (byte) 0xC3, 0, 0, 2, 0x5A, 0x0F};
        ReaderJack.plug("A100071142");
        AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<>();
        ReaderJack.drive(10, () -> {
            assertTrue(api.init(app, "AudioDevice"));
            // The audio transport is given no device, so it connects with null.
            assertTrue(api.connect(null));
            byte[] reply = new byte[64];
            int length = api.transCommand(wrapped, wrapped.length, reply, 3000);
            assertArrayEquals(new byte[]{0x5A, 0x0F, (byte) 0x90, 0}, Arrays.copyOf(reply, length));
            assertTrue(api.disConnect());
            return null;
        });
    }

    @Test
    public void unknownDeviceNameIsRefused() {
        AndroidDeviceApi<Boolean, Context, Object> api = new AndroidDeviceApi<>();
        // init refuses a name it does not know, and transCommand on the facade then returns -15.
        assertFalse(api.init(app, "SerialDevice"));
        assertEquals(-15, api.transCommand(SELECT, SELECT.length, new byte[16], 1000));
    }
}
