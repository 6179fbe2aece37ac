/*
 * Checks the BLE link manager and its vendor and raw variants against a reader object whose
 * answers come from respond: device search, request and reply exchange, timeout, cancel, close,
 * link loss and a failed open. Each test takes the adapter from GattLink.setUp and, where a reader
 * is needed, joins one at MAC through GattLink.attach. It then calls the manager and reads the
 * results from events, in the order the callbacks arrived. The managers come from getInstance, so
 * each test relies on setUp for a clean start.
 */
package com.landicorp.liu.comm.api;

import static com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode.MODE_MASTERSLAVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.landicorp.stub.LandiBleReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LEBluetoothManagerTest {
    private static final String MAC = "00:11:22:33:44:55";

    private Context context;
    private BluetoothAdapter adapter;
    /**
     * JUnit builds a new test instance for each test method, so each test starts with an empty
     * event queue.
     */
    private final RecordingCallback events = new RecordingCallback();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The returned adapter is used to make the remote device and to reach the LE scan callback
        // that the manager registers.
        adapter = GattLink.setUp(context);
    }

    /** The reader's reply: the request reversed, then status 90 00; a request of one 00 gets none. */
    static byte[] respond(byte[] request) {
        // A single zero byte gets no reply, so an exchange that sends it can only end in a
        // timeout. The second exchange in the exchange test relies on this.
        if (request.length == 1 && request[0] == 0) {
            return null;
        }
        // Two extra slots hold the status. The last slot is never written and keeps Java's default
        // 0, so the request 12 34 56 becomes 56 34 12 90 00.
        byte[] reply = new byte[request.length + 2];
        for (int i = 0; i < request.length; i++) {
            reply[i] = request[request.length - 1 - i];
        }
        reply[request.length] = (byte) 0x90;
        return reply;
    }

    /**
     * exchangeData takes a List<Byte>. The cast keeps the low eight bits, so values of 0x80 and
     * above, such as 0x90, become negative bytes.
     */
    static List<Byte> bytes(int... values) {
        List<Byte> list = new ArrayList<>();
        for (int v : values) {
            list.add((byte) v);
        }
        return list;
    }

    @Test
    public void searchReportsEachReaderOnceThenCompletes() throws Exception {
        LEBluetoothManager manager = LEBluetoothManager.getInstance(context);
        // A return of 0 means the search started. The 5000 is the search timeout in milliseconds,
        // which the second search below lets run out.
        assertEquals(0, manager.searchDevices(events, 5000, context));
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("M35");
        // getSingleLeScanCallback requires the manager to have registered exactly one LE scan
        // callback.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(device, -40, new byte[]{2, 1, 6});
        // The same device is advertised a second time with a different RSSI. Only the first
        // result, -40, may be reported, so the manager must drop repeat sightings.
        scan.onLeScan(device, -42, new byte[]{2, 1, 6});
        manager.stopSearching();
        events.expect("found:M35/" + MAC + "/-40");
        events.expect("complete");

        assertEquals(0, manager.searchDevices(events, 5000, context));
        // Advancing the main looper by the full 5 s makes the timed search end on its own. The
        // search timeout is therefore posted to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        events.expect("complete");
        // This proves that neither search reported a second device or a second completion.
        events.expectNothingMore();
    }

    @Test
    public void exchangeIsAnsweredSilentReaderTimesOutCancelAndClose() throws Exception {
        // The two trailing flags are false here, unlike the vendor tests, and select the plain
        // link.
        GattLink.attach(context, MAC, new LandiBleReader(LEBluetoothManagerTest::respond, true), false, false);
        LEBluetoothManager manager = LEBluetoothManager.getInstance(context);
        assertEquals(0, manager.openDevice(MAC, events, MODE_MASTERSLAVE));
        assertTrue(manager.isConnected());

        assertEquals(0, manager.exchangeData(bytes(0x12, 0x34, 0x56), 5000, events));
        events.expect("sendOK");
        // By respond, the three request bytes come back reversed and followed by 90 00.
        events.expect("receive:5634129000");

        assertEquals(0, manager.exchangeData(bytes(0x00), 1000, events));
        events.expect("sendOK");
        // The reader never answers the single zero byte, so after the 1000 ms wait the manager
        // reports a timeout and no receive.
        events.expect("timeout");

        assertEquals(0, manager.cancelExchange());
        // Even after the timeout, the cancel returns 0 and is also reported through onError with
        // the cancel-success code.
        events.expect("error:" + LEBluetoothManager.ERROR_BTLE_CANCEL_SUCCESS);

        manager.closeDevice();
        assertFalse(manager.isConnected());
        // Closing the device raises no callback.
        events.expectNothingMore();
    }

    @Test
    public void linkLostReportsItsError() throws Exception {
        GattLink.attach(context, MAC, new LandiBleReader(LEBluetoothManagerTest::respond, true), false, false);
        LEBluetoothManager manager = LEBluetoothManager.getInstance(context);
        assertEquals(0, manager.openDevice(MAC, events, MODE_MASTERSLAVE));

        // This takes the first GATT the manager opened on the device and makes Robolectric report
        // that the remote side disconnected.
        shadowOf(shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().get(0)).notifyDisconnection(MAC);
        events.expect("error:" + LEBluetoothManager.ERROR_BTLE_DISCONNECTED);
        assertFalse(manager.isConnected());
    }

    @Test
    public void openFailsWhenNoReaderAnswers() {
        LEBluetoothManager manager = LEBluetoothManager.getInstance(context);
        // No reader is attached, so the open with the two extra arguments of 1 fails with the
        // exchange-not-complete code instead of 0.
        assertEquals(LEBluetoothManager.ERROR_BTLE_EXCHANGE_NOT_COMPLETE,
                manager.openDevice(MAC, events, MODE_MASTERSLAVE, 1, 1));
        assertFalse(manager.isConnected());
    }

    @Test
    public void vendorLinkWritesThroughItsCreditsAndCompletesAnExchange() throws Exception {
        GattLink.attach(context, MAC, new LandiBleReader(LEBluetoothManagerTest::respond, true), true, false);
        LEBluetoothManager manager = LEBluetoothManager_Vendor.getInstance(context);
        assertEquals(0, manager.openDevice(MAC, events, MODE_MASTERSLAVE));

        // 30 bytes make a 38-byte frame, two packets, while the reader grants one credit at a time.
        List<Byte> request = new ArrayList<>();
        // The reply is the request reversed. Byte i lands at position 29 - i, so the expected hex
        // starts 1D 1C and ends 01 00.
        StringBuilder reply = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            request.add((byte) i);
            reply.append(String.format("%02X", 29 - i));
        }
        assertEquals(0, manager.exchangeData(request, 5000, events));
        events.expect("sendOK");
        events.expect("receive:" + reply + "9000");
        manager.closeDevice();
    }

    @Test
    public void vendorRawLinkPassesRawAndHealthNotifications() throws Exception {
        LandiBleReader reader = new LandiBleReader(LEBluetoothManagerTest::respond, false);
        GattLink.attach(context, MAC, reader, true, true);
        // The vendor raw getInstance is typed as the raw manager, which is the one that forwards
        // health notifications.
        LEBluetoothManager_Raw manager = LEBluetoothManager_VendorRaw.getInstance(context);
        assertEquals(0, manager.openDevice(MAC, events, MODE_MASTERSLAVE));

        assertEquals(0, manager.exchangeData(bytes(0x12, 0x34, 0x56), 5000, events));
        events.expect("sendOK");
        events.expect("receive:5634129000");

        // The reader pushes these two bytes outside any exchange, and the manager delivers them
        // through onHealthDataChange.
        reader.sendHealth(new byte[]{0x01, 0x02});
        events.expect("health:0102");
        manager.closeDevice();
    }
}
