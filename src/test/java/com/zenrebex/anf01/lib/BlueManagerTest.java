package com.zenrebex.anf01.lib;

import static com.zaldalia.p27.lib.ReaderLink.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zaldalia.p27.reader.LkReader;
import com.zenrebex.anf01.lib.inter.BlueStateListener;
import com.zenrebex.anf01.lib.model.AFBleDevice;
import com.zenrebex.anf01.lib.model.BlueManager;
import com.zenrebex.anf01.lib.util.AFCharUtils;
import com.zenrebex.anf01.reader.AfReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class BlueManagerTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final BlueStateListener listener = new BlueStateListener() {
        @Override
        public void scanDeviceState(int state, AFBleDevice device) {
            events.add("scan " + state + (device == null ? "" : " " + device.getDeviceName() + " " + device.getAddress()));
        }

        @Override
        public void conDeviceState(int state, AFBleDevice device) {
            events.add("connect " + state);
        }

        @Override
        public void deviceNoConnect() {
            events.add("no connection");
        }
    };
    private Context context;
    private AfReader reader;
    private Thread readerThread;
    private BlueManager manager;

    @Before
    public void setUp() throws Exception {
        context = app();
        reader = new AfReader(DSN, KSN);
        reader.setKeys(MAIN_KEY, PIN_KEY, MAC_KEY, TRACK_KEY);
        readerThread = plugIn(reader);
        manager = BlueManager.creatBlueManager(context, listener);
    }

    @After
    public void tearDown() {
        manager.onDestroy();
        readerThread.interrupt();
    }

    private void connect() throws Exception {
        manager.startConnect(ADDRESS, 10000);
        // the connect thread sets isConnected before the device and the listener's call
        await(() -> events.contains("connect 1"));
        assertTrue(manager.isConnected());
    }

    @Test
    public void discoversConnectsReadsTheDeviceAndDisconnects() throws Exception {
        manager.startDiscovery(15000);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("AF-0001");
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        await(() -> events.contains("scan 0"));
        assertEquals("[scan 1 AF-0001 " + ADDRESS + ", scan 0]", events.toString());

        connect();
        assertEquals("connect 1", events.get(2));
        assertEquals(ADDRESS, manager.getConnectedDevice().getAddress());
        Map<String, String> info = manager.getDeviceInfo();
        assertEquals("0000", info.get("0000"));
        assertEquals(KSN, info.get("07"));
        assertEquals("P27", info.get("06"));
        // a headset's link ends; the reader's stays
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("connect 2"));

        assertTrue(manager.disconnectDevice());
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        await(() -> events.contains("connect 2"));
        assertNull(manager.getConnectedDevice());
        assertEquals("0004", manager.getDeviceInfo().get("0000"));
    }

    @Test
    public void loadsKeysAndRunsAChipAndAContactlessCardWithPinMacAndField59() throws Exception {
        connect();
        byte[] mainKey = LkReader.hex("00112233445566778899AABBCCDDEEFF");
        byte[] pinKey = LkReader.hex("0F0E0D0C0B0A09080706050403020100");
        byte[] macKey = LkReader.hex("A0A1A2A3A4A5A6A7A8A9AAABACADAEAF");
        byte[] trackKey = LkReader.hex("B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF");
        assertTrue(manager.loadMainKey(1, LkReader.encrypt(MAIN_KEY, mainKey), null));
        byte[] workKeys = LkReader.hex(LkReader.hexString(pinKey) + LkReader.hexString(macKey) + LkReader.hexString(trackKey));
        assertTrue(manager.loadWorkKey(1, LkReader.encrypt(mainKey, workKeys), null));

        reader.present(new LkReader.Card(LkReader.IC, PAN, "2512", "WANG/LI"));
        Map<String, String> pboc = manager.dealPBOCStandTrans(2, "12.34", new byte[]{1, 2, 3, 4});
        assertEquals(PAN, pboc.get("cardSN"));
        assertEquals("000000001234", pboc.get("9F02"));
        assertTrue(pboc.get("55").contains("9F370401020304"));
        assertTrue(LkReader.hexString(LkReader.decrypt(trackKey, LkReader.hex(pboc.get("encData")))).startsWith(PAN + "F"));
        // the issuer's answer, a 384-byte script then 8A: tag 01 takes the 82 length form
        String script = "72820180" + new String(new char[768]).replace('\0', 'A');
        assertEquals("\u0001", manager.dealPBOCStandTrans_Two(null, script + "8A023030").get("DF75"));

        reader.present(new LkReader.Card(LkReader.CONTACTLESS, PAN, "2712", "WANG/LI"));
        Map<String, String> tapped = manager.dealPBOCStandTrans_RFCard(2, "12.34", new byte[]{5, 6, 7, 8});
        assertEquals(PAN, tapped.get("cardSN"));
        assertEquals("2712", tapped.get("expiredDate"));
        assertEquals("000000001234", tapped.get("9F02"));
        assertTrue(tapped.get("55").contains("9F370405060708"));
        assertTrue(LkReader.hexString(LkReader.decrypt(trackKey, LkReader.hex(tapped.get("encData")))).startsWith(PAN + "F"));

        reader.setPin("1234");
        Map<String, String> pin = manager.getPinBlock(30, 1, 2, "12.34");
        assertEquals("01", pin.get("01"));
        assertArrayEquals(LkReader.pinBlock("1234", PAN), LkReader.decrypt(pinKey, LkReader.hex(pin.get("02"))));

        byte[] macData = "0200 6222021234567890123".getBytes();
        Map<String, String> mac = manager.calcMac(0, macData, false);
        assertArrayEquals(LkReader.mac(macKey, macData), AFCharUtils.StringToByteArray(mac.get("01")));

        Map<String, String> field59 = manager.get59Field();
        assertEquals(field59.get("04"), LkReader.hexString(LkReader.decrypt(mainKey, LkReader.hex(field59.get("05")))));
        assertTrue(field59.get("59").startsWith("0109" + LkReader.hexString(DSN.getBytes()) + "02023033"));
    }

    @Test
    public void setsAndReadsTheClockAndTakesTheAmount() throws Exception {
        connect();
        assertEquals("0000", manager.setTime(LkReader.hex("250615120000")).get("0000"));
        assertTrue(manager.getTime().get("01").startsWith("2506151200"));

        reader.setAmount("1234");
        assertEquals("000000001234", manager.getMoney(12).get("01"));
        reader.setAmount(null);
        assertEquals("0007", manager.getMoney(12).get("0000"));
    }

    @Test
    public void aReaderThatDoesNotAnswerTimesOut() throws Exception {
        connect();
        readerThread.interrupt();
        readerThread.join();
        FutureTask<Map<String, String>> call = new FutureTask<>(manager::getDeviceInfo);
        new Thread(call).start();
        while (!call.isDone()) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(5);
        }
        assertEquals("0002", call.get().get("0000"));
    }
}
