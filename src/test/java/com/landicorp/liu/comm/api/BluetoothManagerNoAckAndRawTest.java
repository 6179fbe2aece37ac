package com.landicorp.liu.comm.api;

import static com.landicorp.liu.comm.api.BluetoothManagerTest.waitFor;
import static com.landicorp.liu.comm.api.LEBluetoothManagerTest.bytes;
import static com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode.MODE_DUPLEX;
import static com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode.MODE_MASTERSLAVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landicorp.stub.LandiSppReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerNoAckAndRawTest {
    private static final String MAC = "00:11:22:33:44:55";

    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingCallback events = new RecordingCallback();

    @Before
    public void setUp() throws Exception {
        SppLink.setUp();
    }

    @Test
    public void noAckExchangeDropsABrokenReplyThenCancelsAndClosesWhenTheSystemReportsTheLinkGone() throws Exception {
        LandiSppReader reader = SppLink.attach(MAC, new LandiSppReader.NoAck(LEBluetoothManagerTest::respond), true);
        BluetoothManager_noAck manager = BluetoothManager_noAck.getInstance(context);
        assertEquals(0, manager.openDevice(MAC, events, MODE_MASTERSLAVE));

        // Unlike the ACK-based manager, the no-ACK manager's expected events hold no sendOK, only
        // the reply.
        assertEquals(0, manager.exchangeData(bytes(0x12, 0x34, 0x56), 5000, events));
        events.expect("receive:5634129000");

        // a reply with a wrong LRC is reported to the control thread, which clears the error; the
        // exchange times out and the next reply is unpacked afresh
        reader.corruptNextReply();
        // The 1000 ms limit makes the exchange whose reply was corrupted end in a timeout quickly.
        assertEquals(0, manager.exchangeData(bytes(0x01, 0x02), 1000, events));
        events.expect("timeout");
        // After the timeout the LRC error flag must be false again, so the next reply (07 9000) is
        // unpacked from scratch.
        assertFalse(manager.lrcError);
        assertEquals(0, manager.exchangeData(bytes(0x07), 5000, events));
        events.expect("receive:079000");

        assertEquals(0, manager.cancelExchange());
        // Cancelling is reported to the callback as error 12.
        events.expect("error:12");

        // closeDevice runs on a thread of its own because the test must cut the link while it is
        // under way. The test waits for the static closeDevice flag and checks that SHUTDOWN was
        // the last byte sent. Only then does the cut let the close finish within 10 s.
        Thread close = new Thread(manager::closeDevice);
        close.start();
        waitFor(() -> BluetoothManager_noAck.closeDevice);
        assertEquals(LandiSppReader.SHUTDOWN, (byte) reader.received.get(reader.received.size() - 1));
        SppLink.cut(context, MAC);
        close.join(10000);
        assertFalse(close.isAlive());
        assertFalse(manager.isConnected());
        events.expectNothingMore();
    }

    @Test
    public void noAckDuplexLinkReportsWhatTheReaderSendsAndTheLinkLost() throws Exception {
        SppLink.attach(MAC, new LandiSppReader.NoAck(LEBluetoothManagerTest::respond), true);
        BluetoothManager_noAck manager = BluetoothManager_noAck.getInstance(context);
        assertEquals(0, manager.openDevice(MAC, events, MODE_DUPLEX));
        assertEquals(0, manager.exchangeData(bytes(0x12), 5000, events));
        events.expect("receive:129000");
        // The 00 request draws no reply, and the 10 s limit keeps the exchange pending, so cutting
        // the link shows up as error 20.
        assertEquals(0, manager.exchangeData(bytes(0x00), 10000, events));

        SppLink.cut(context, MAC);
        events.expect("error:20");
        waitFor(() -> !manager.isConnected());
    }

    @Test
    public void rawLinkWritesTheBytesAsTheyAreAndHandsOverTheAnswer() throws Exception {
        SppLink.attach(MAC, new LandiSppReader.Raw(LEBluetoothManagerTest::respond), true);
        BluetoothManager_raw manager = BluetoothManager_raw.getInstance(context);
        assertEquals(0, manager.openDevice(MAC, events, MODE_MASTERSLAVE));
        assertTrue(manager.isConnected());

        assertEquals(0, manager.exchangeData(bytes(0x12, 0x34, 0x56), 5000, events));
        events.expect("receive:5634129000");
        // A request of 00 gets nothing back, so the raw manager reports a timeout after 1000 ms.
        assertEquals(0, manager.exchangeData(bytes(0x00), 1000, events));
        events.expect("timeout");

        manager.closeDevice();
        assertFalse(manager.isConnected());
        events.expectNothingMore();
    }
}
