package com.landicorp.liu.comm.api;

import static com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode.MODE_MASTERSLAVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.landicorp.liu.comm.api.LEBluetoothManagerTest.bytes;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.stub.LandiFirmwareLoader;
import com.landicorp.stub.LandiSppReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
    private static final String MAC = "00:11:22:33:44:55";
    private static final String OTHER_MAC = "00:11:22:33:44:66";

    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingCallback events = new RecordingCallback();
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        adapter = SppLink.setUp();
    }

    /**
     * Opens in master-slave mode and fails the test unless openDevice returns 0 and the manager
     * then reports itself connected.
     */
    private BluetoothManager openedManager() {
        BluetoothManager manager = BluetoothManager.getInstance(context);
        assertEquals(0, manager.openDevice(MAC, events, MODE_MASTERSLAVE));
        assertTrue(manager.isConnected());
        return manager;
    }

    /**
     * Polls every 10 ms up to 1000 times, about 10 s. The final assert fails the test if the
     * condition still does not hold.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void exchangeRecoversBrokenAndLostFramesThenCancelsAndCloses() throws Exception {
        LandiSppReader reader = SppLink.attach(MAC, new LandiSppReader(LEBluetoothManagerTest::respond), true);
        BluetoothManager manager = openedManager();

        assertEquals(0, manager.exchangeData(bytes(0x12, 0x34, 0x56), 5000, events));
        // sendOK and the reply are matched in any order, as either may be reported first.
        events.expectInAnyOrder("sendOK", "receive:5634129000");

        // a reply with a wrong LRC is NAKed and comes again
        reader.corruptNextReply();
        assertEquals(0, manager.exchangeData(bytes(0x01, 0x02), 5000, events));
        events.expectInAnyOrder("sendOK", "receive:02019000");
        // The reader received a NAK, which shows the manager rejected the corrupted reply before
        // it came again.
        assertTrue(reader.received.contains(LandiSppReader.NAK));

        // a request lost on the way goes again when its ACK is late
        reader.dropNext(1);
        assertEquals(0, manager.exchangeData(bytes(0x07), 5000, events));
        events.expectInAnyOrder("sendOK", "receive:079000");

        // The 00 request is acknowledged (sendOK) but never answered, so the timeout follows after
        // 1000 ms, in fixed order.
        assertEquals(0, manager.exchangeData(bytes(0x00), 1000, events));
        events.expect("sendOK");
        events.expect("timeout");

        assertEquals(0, manager.cancelExchange());
        events.expect("error:12");

        manager.closeDevice();
        assertFalse(manager.isConnected());
        // SHUTDOWN must be the last byte the reader got, so closeDevice sends it before it reports
        // the link closed.
        assertEquals(LandiSppReader.SHUTDOWN, (byte) reader.received.get(reader.received.size() - 1));
        events.expectNothingMore();
    }

    @Test
    public void linkLostMidExchangeReportsItsError() throws Exception {
        SppLink.attach(MAC, new LandiSppReader(LEBluetoothManagerTest::respond), true);
        BluetoothManager manager = openedManager();
        assertEquals(0, manager.exchangeData(bytes(0x00), 10000, events));
        events.expect("sendOK");

        // Once the link is cut the pending exchange reports error 20 and the manager is
        // disconnected. A later exchange is refused at once with ERROR_DEVICE_NOT_OPEN.
        SppLink.cut(context, MAC);
        events.expect("error:20");
        assertFalse(manager.isConnected());
        assertEquals(BluetoothManager.ERROR_DEVICE_NOT_OPEN, manager.exchangeData(bytes(0x01), 1000, events));
    }

    @Test
    public void searchReportsEachReaderOnceAndListsTheBondedOnes() throws Exception {
        BluetoothDevice bonded = adapter.getRemoteDevice(MAC);
        shadowOf(bonded).setName("M35-0001");
        BluetoothDevice other = adapter.getRemoteDevice(OTHER_MAC);
        shadowOf(other).setName("M36-0002");
        // Only MAC is bonded; OTHER_MAC is known only through discovery, which is why
        // getBondedDevices lists a single device.
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        BluetoothManager manager = BluetoothManager.getInstance(context);

        assertEquals(0, manager.searchDevices(events, 10000, context));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // OTHER_MAC is broadcast twice and MAC once, yet the expected events show each once.
        // Duplicates are dropped, and each event has the form name/address/0.
        for (BluetoothDevice found : new BluetoothDevice[]{other, other, bonded}) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        // The broadcasts are delivered on the main looper, so it is idled to run the receivers
        // before the events are checked.
        shadowOf(Looper.getMainLooper()).idle();
        events.expect("found:M36-0002/" + OTHER_MAC + "/0");
        events.expect("found:M35-0001/" + MAC + "/0");
        manager.stopSearching();
        events.expect("complete");
        events.expectNothingMore();

        List<DeviceInfo> bondedList = manager.getBondedDevices();
        assertEquals(1, bondedList.size());
        assertEquals(MAC, bondedList.get(0).getIdentifier());
        assertTrue(bondedList.get(0).getBtPairedStatus());
    }

    @Test
    public void openWithPinAnswersThePairingRequestThenConnects() throws Exception {
        SppLink.attach(MAC, new LandiSppReader(LEBluetoothManagerTest::respond), false);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        BluetoothManager manager = BluetoothManager.getInstance(context);
        // With the reader attached with false, plain openDevice fails with ERROR_PAIR_FAILURE, so
        // the connection has to go through openDeviceWithSetpin.
        assertEquals(BluetoothManager.ERROR_PAIR_FAILURE, manager.openDevice(MAC, events, MODE_MASTERSLAVE));

        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING); // the system has begun bonding
        // openDeviceWithSetpin does not return until bonding ends, so it runs on another thread
        // while the test sends the system's pairing and bond broadcasts.
        FutureTask<Integer> open = new FutureTask<>(() -> manager.openDeviceWithSetpin(MAC, "1234", events, MODE_MASTERSLAVE));
        new Thread(open).start();

        Intent request = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
        // The pairing request is sent only once the manager has registered a receiver for it; sent
        // earlier it would reach no one.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(request));
        context.sendBroadcast(request);
        waitFor(() -> shadowOf(device).getPin() != null);
        assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());

        // Marking the device bonded and broadcasting the change lets openDeviceWithSetpin return 0
        // and the link carry exchanges.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertEquals(0, (int) open.get(10, TimeUnit.SECONDS));
        assertEquals(0, manager.exchangeData(bytes(0x12), 5000, events));
        events.expectInAnyOrder("sendOK", "receive:129000");
        manager.closeDevice();
    }

    /** A firmware file as BluetoothManager's download reads it: version header, length, image, CRC32. */
    public static File firmwareFile(byte[] image) throws Exception {
        // Layout: "M35" at offset 0 and "APP" at 16 in a 66-byte zero-padded header, then a
        // big-endian int length, the image and its CRC32. A 600-byte image gives 66 + 4 + 600 + 4
        // = 674 bytes.
        ByteBuffer file = ByteBuffer.allocate(66 + 4 + image.length + 4);
        file.put("M35".getBytes());
        file.position(16);
        file.put("APP".getBytes());
        file.position(66);
        file.putInt(image.length);
        file.put(image);
        CRC32 crc = new CRC32();
        crc.update(image);
        // CRC32 gives an unsigned 32-bit value in a long; the cast keeps those 32 bits for putInt.
        file.putInt((int) crc.getValue());
        File path = File.createTempFile("firmware", ".uns");
        path.deleteOnExit();
        Files.write(path.toPath(), file.array());
        return path;
    }

    @Test
    public void downloadReportsProgressCompletionAMissingFileAndASilentReader() throws Exception {
        AtomicBoolean silent = new AtomicBoolean();
        LandiFirmwareLoader loader = new LandiFirmwareLoader(LEBluetoothManagerTest::respond);
        // Requests go to the firmware loader until silent is set. After that the reader answers
        // nothing, which the last download reports as error -12.
        SppLink.attach(MAC, new LandiSppReader(request -> silent.get() ? null : loader.apply(request)), true);
        BluetoothManager manager = openedManager();
        byte[] image = new byte[600];
        for (int i = 0; i < image.length; i++) {
            // i * 7 cut to a byte varies the content, so any reordered or lost byte changes the
            // installed image.
            image[i] = (byte) (i * 7);
        }
        File file = firmwareFile(image);

        manager.downLoad(file.getPath(), events);
        // The expected progress events show the 600 bytes sent in three blocks, each reported as
        // done/total.
        events.expect("download:1/3");
        events.expect("download:2/3");
        events.expect("download:3/3");
        events.expect("download complete");
        assertArrayEquals(image, loader.installed());

        manager.downLoad(new File(file.getParent(), "missing.uns").getPath(), events);
        // A path that does not exist is reported as download error -4, with no progress events.
        events.expect("download error:-4");

        silent.set(true);
        manager.downLoad(file.getPath(), events);
        events.expect("download error:-12");
        manager.closeDevice();
    }

    @Test
    public void calibrationTimesTheAcksAndCompletesWithTheLinkSettings() throws Exception {
        SppLink.attach(MAC, new LandiSppReader(LEBluetoothManagerTest::respond), true);
        BluetoothManager manager = openedManager();

        // A null first argument is accepted, and true means calibration started.
        assertTrue(manager.calibrateCommParameter(null, events));
        events.expect("information");
        // After one opening information event, five rounds each bring information and progress 20
        // * i (20, 40, ... 100). Then one more information with progress 100 and completion code 0
        // follow.
        for (int i = 1; i <= 5; i++) {
            events.expect("information");
            events.expect("calibrate:" + 20 * i);
        }
        events.expect("information");
        events.expect("calibrate:100");
        events.expect("calibrate complete:0");
        // The calibrated settings must carry an ACK timeout of at least 500.
        assertTrue(events.calibrated.getBluetoothCommParam().getAckTimeout() >= 500);
        events.expectNothingMore();
        manager.closeDevice();
    }
}
