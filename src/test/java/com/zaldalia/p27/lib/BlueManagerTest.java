/*
 * Drives BlueManager end to end against a simulated LkReader under Robolectric. The test injects a
 * found device by broadcast and advances the clock past the scan timeout. It then connects and
 * calls, in order, device info, user info, key loading, a chip transaction, PIN entry, MAC, field
 * 59 and a firmware update. Replies are checked against values the test computes itself with
 * LkReader's helpers. The later checks depend on earlier steps: the work keys go out encrypted
 * under the main key loaded just before them, and the PBOC, PIN and MAC checks decrypt with those
 * work keys.
 */
package com.zaldalia.p27.lib;

import static com.zaldalia.p27.lib.ReaderLink.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.inter.BlueStateListener;
import com.zaldalia.p27.lib.model.BlueManager;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.zaldalia.p27.reader.LkReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BlueManagerTest {
    /**
     * Listener callbacks may append from other threads while the test thread reads the list with
     * contains and get; the copy-on-write list lets both happen without locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final BlueStateListener listener = new BlueStateListener() {
        @Override
        public void scanDeviceState(int state, DcBleDevice device) {
            // With a null device the entry is just "scan <state>", which is how the end of
            // discovery shows up as "scan 0".
            events.add("scan " + state + (device == null ? "" : " " + device.getDeviceName() + " " + device.getAddress()));
        }

        @Override
        public void deviceNoConnect() {
            events.add("no connection");
        }

        @Override
        public void conDeviceState(int state, DcBleDevice device) {
            // Only the state is recorded; the device argument is ignored for connection events.
            events.add("connect " + state);
        }
    };
    private Context context;
    private LkReader reader;
    private Thread readerThread;
    private BlueManager manager;

    @Before
    public void setUp() throws Exception {
        context = app();
        reader = reader();
        // plugIn hands back the thread the reader runs on, and tearDown interrupts it.
        readerThread = plugIn(reader);
        manager = BlueManager.creatBlueManager(context, listener);
    }

    @After
    public void tearDown() {
        // The manager is destroyed before the reader's thread is stopped.
        manager.onDestroy();
        readerThread.interrupt();
    }

    @Test
    public void discoversConnectsAndRunsTheReaderCommands() throws Exception {
        manager.startDiscovery(15000);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("P27-0001");
        // The test delivers ACTION_FOUND with the named remote device itself, standing in for a
        // discovery result.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Moving the clock 15 s reaches the 15000 ms discovery timeout passed above, so the
        // scan-finished event fires.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        await(() -> events.contains("scan 0"));
        // The found-device report must come first, ahead of "scan 0".
        assertEquals("scan 1 P27-0001 " + ADDRESS, events.get(0));

        manager.startConnect(ADDRESS, 10000);
        // the connect thread sets isConnected before it calls the listener
        await(() -> events.contains("connect 1"));
        // Checking the last entry makes sure nothing was reported after the successful connection.
        assertEquals("connect 1", events.get(events.size() - 1));
        assertTrue(manager.isConnected());
        // a headset's link ends; the reader's stays
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66")));
        // Idling the main looper delivers the broadcast before the assertions; without it they
        // would pass before the receiver had run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isConnected());
        assertEquals("connect 1", events.get(events.size() - 1));

        Map<String, String> info = manager.getDeviceInfo();
        // Key "0000" carries the reply's status, and "0000" there means success; the same check is
        // used for the firmware replies below.
        assertEquals("0000", info.get("0000"));
        assertEquals(KSN, info.get("07"));
        assertEquals("P27", info.get("06"));

        assertTrue(manager.writeUserInfo("merchant 0042"));
        // Round trip: the text written comes back under tag 01.
        assertEquals("merchant 0042", manager.readUserInfo().get("01"));

        byte[] mainKey = LkReader.hex("00112233445566778899AABBCCDDEEFF");
        byte[] pinKey = LkReader.hex("0F0E0D0C0B0A09080706050403020100");
        byte[] macKey = LkReader.hex("A0A1A2A3A4A5A6A7A8A9AAABACADAEAF");
        byte[] trackKey = LkReader.hex("B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF");
        // The main key goes to index 1 encrypted under the reader's MAIN_KEY.
        assertTrue(manager.loadMainKey(1, LkReader.encrypt(MAIN_KEY, mainKey), null));
        // The three 16-byte work keys are joined in the order PIN, MAC, track into one 48-byte
        // block before encryption.
        byte[] workKeys = LkReader.hex(LkReader.hexString(pinKey) + LkReader.hexString(macKey) + LkReader.hexString(trackKey));
        assertTrue(manager.loadWorkKey(1, LkReader.encrypt(mainKey, workKeys), null));

        reader.present(new LkReader.Card(LkReader.IC, PAN, "2512", "WANG/LI"));
        Map<String, String> pboc = manager.dealPBOCStandTrans(2, "", "12.34", new byte[]{1, 2, 3, 4});
        assertEquals(PAN, pboc.get("cardSN"));
        // Amount "12.34" becomes the 12-digit field 9F02 "000000001234", with the decimal point
        // dropped.
        assertEquals("000000001234", pboc.get("9F02"));
        // The 4 random bytes come back inside field 55 as 9F37 with length 04: 9F37 04 01020304.
        assertTrue(pboc.get("55").contains("9F370401020304"));
        // Decrypting encData with the track key must give the PAN followed by an F nibble.
        assertTrue(LkReader.hexString(LkReader.decrypt(trackKey, LkReader.hex(pboc.get("encData")))).startsWith(PAN + "F"));

        reader.setPin("1234");
        Map<String, String> pin = manager.getPinBlock(30, 2, 2, "12.34");
        assertEquals("01", pin.get("01"));
        // The block decrypted with the PIN key must equal LkReader's PIN block for "1234" and the
        // card's PAN.
        assertArrayEquals(LkReader.pinBlock("1234", PAN), LkReader.decrypt(pinKey, LkReader.hex(pin.get("02"))));

        byte[] macData = "0200 6222021234567890123".getBytes();
        Map<String, String> mac = manager.calcMac(0, macData, false);
        assertArrayEquals(LkReader.mac(macKey, macData), DCCharUtils.StringToByteArray(mac.get("01")));

        Map<String, String> field59 = manager.get59();
        // Tag 07 decrypted under the main key must equal the hex in tag 0E.
        assertEquals(field59.get("0E"), LkReader.hexString(LkReader.decrypt(mainKey, LkReader.hex(field59.get("07")))));

        Map<String, String> firmware = manager.get1F01();
        assertEquals(DSN, firmware.get("01"));
        assertEquals("0100", firmware.get("04"));
        byte[] image = new byte[900];
        // The fixed seed 7 makes the 900-byte image, and so its SHA-1, the same on every run.
        new java.util.Random(7).nextBytes(image);
        String sha1 = LkReader.hexString(MessageDigest.getInstance("SHA-1").digest(image));
        assertEquals("0000", manager.get1F02(900, 900, "00", "0200", sha1).get("0000"));
        String hex = LkReader.hexString(image);
        // The 1800 hex characters go in two chunks: 1024 characters (512 bytes), then the
        // remaining 776 (388 bytes).
        assertEquals("0000", manager.sendBinData(hex.substring(0, 1024)).get("0000"));
        assertEquals("0000", manager.sendBinData(hex.substring(1024)).get("0000"));
        // The reader reports version "0200", announced by get1F02, only once all 900 bytes have
        // been sent.
        assertEquals("0200", reader.getFirmwareVersion());
    }
}
