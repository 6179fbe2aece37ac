/*
 * Drives CDcSwiperController end to end against an LkReader served over Robolectric's Bluetooth
 * socket, and checks what reaches its listener. Each callback is logged as a short string in
 * events, and onDecodeCompleted also keeps selected fields in decoded, so tests can assert both
 * the order of callbacks and the card data. setUp plugs the reader in before the controller is
 * built. connect() must run before any swipe, because it waits for the bond, reads the KSN and
 * sets the amount and PIN. The firmware tests also start a local HttpServer whose address is
 * written to SharedFile, and each handled request is logged in requests.
 */
package com.zaldalia.p27.lib;

import static com.zaldalia.p27.lib.ReaderLink.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.zaldalia.p27.lib.inter.IResult;
import com.zaldalia.p27.lib.jifu.CDcSwiperController;
import com.zaldalia.p27.lib.jifu.CSwiperStateChangedListener;
import com.zaldalia.p27.lib.jifu.CTransType;
import com.zaldalia.p27.lib.model.BlueManager;
import com.zaldalia.p27.lib.util.SharedFile;
import com.zaldalia.p27.reader.LkReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CDcSwiperControllerTest {
    /**
     * Every swipe passes RANDOM and APPEND to startCSwiper, and the magnetic case checks that the
     * returned MAC is computed under MAC_KEY over exactly these APPEND bytes.
     */
    static final byte[] RANDOM = {0x11, 0x22, 0x33};
    static final byte[] APPEND = "0200000000001234".getBytes();

    /**
     * Callbacks and the HTTP handler write these while the test thread polls them in await, so the
     * lists are concurrent and the shared fields are volatile.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    volatile Object[] decoded;
    final CSwiperStateChangedListener listener = new CSwiperStateChangedListener() {
        public void onDetectNoBlueTooth() { events.add("no bluetooth"); }
        public void onBluetoothBounded() { events.add("bounded"); }
        public void onBluetoothBounding() { events.add("bounding"); }
        public void onWaitingForCardSwipe() { events.add("waiting"); }
        public void onDetectIcc() { events.add("icc"); }
        public void onDetectTrack() { events.add("track"); }
        public void onTradeCancel() { events.add("cancel"); }
        public void onTimeout() { events.add("timeout"); }
        // Only the code is kept, so a test can wait for a string such as "error 1010".
        public void onError(int code, String message) { events.add("error " + code); }
        public void onDecodeError() { events.add("decode error"); }
        public void onGetKsnCompleted(String ksn) { events.add("ksn " + ksn); }
        public void onICResponse(int status, byte[] cardSn, byte[] atr) { events.add("ic response " + status); }

        public void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length,
                                      int track3Length, String randomNumber, String maskedPAN, String expiryDate,
                                      String cardHolderName, String encryptMode, String mac, String encData, boolean isIC,
                                      String pinBlock, String chipMode, String field59) {
            // Keeps ten of the seventeen arguments, at indexes 0 to 9: ksn, encTracks,
            // track2Length, maskedPAN, expiryDate, mac, isIC, pinBlock, chipMode and field59.
            decoded = new Object[]{ksn, encTracks, track2Length, maskedPAN, expiryDate, mac, isIC, pinBlock, chipMode, field59};
            events.add("decoded");
        }
    };
    final IResult result = new IResult() {
        public void onSuccess() { events.add("ok"); }
        public void onFail(String code) { events.add("fail " + code); }
        // Progress is logged as current/total, for example 512/700, and the firmware test compares
        // the whole sequence.
        public void onProgress(int current, int total) { events.add(current + "/" + total); }
    };
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * This is the body returned for the upgrade path, and each test sets it before calling
     * checkRefresh.
     */
    volatile String upgradeReply;
    HttpServer server;
    Context context;
    LkReader reader;
    Thread readerThread;
    CDcSwiperController controller;

    @Before
    public void setUp() throws Exception {
        // app() enables the adapter and grants permissions, and the reader is already being served
        // on its socket when the controller is constructed.
        context = app();
        reader = reader();
        readerThread = plugIn(reader);
        controller = new CDcSwiperController(context, listener);
    }

    @After
    public void tearDown() {
        // BlueManager.blueManager is a static instance that outlives each test, so it is destroyed
        // here before the reader thread and the server are stopped.
        BlueManager.blueManager.onDestroy();
        readerThread.interrupt();
        if (server != null) {
            server.stop(0);
        }
    }

    /** The upgrade server on this machine: upgrade answers upgradeReply; notify checks the reader's 59 answer. */
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back at the end to build the base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/DCOnlineSrv/onlineUgrade/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // Logs the last path segment and the body, for example "upgrade {...}", which later
            // assertions match by prefix.
            requests.add(path.substring(path.lastIndexOf('/') + 1) + " " + body);
            String reply = "{\"code\":\"10000\"}";
            // The upgrade path answers with upgradeReply. Any other request carrying randomNum
            // passes only if encTerminal, decrypted with MAIN_KEY, equals randomNum in hex;
            // otherwise the reply carries code 30001, and a body that cannot be parsed gets the
            // text 500.
            if (path.endsWith("upgrade")) {
                reply = upgradeReply;
            } else if (body.contains("randomNum")) {
                try {
                    JSONObject check = new JSONObject(body);
                    byte[] random = LkReader.decrypt(MAIN_KEY, LkReader.hex(check.getString("encTerminal")));
                    reply = LkReader.hexString(random).equals(check.getString("randomNum")) ? reply : "{\"code\":\"30001\"}";
                } catch (Exception e) {
                    reply = "500";
                }
            }
            byte[] bytes = reply.getBytes("UTF-8");
            // The exact body length is sent with the headers before the body is written and the
            // exchange closed.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Stores the local server's base URL in SharedFile under the key HTTP.
        SharedFile.putStringData(context, "HTTP", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Builds an upgrade answer holding the image in hex, its length and its SHA-1 in hex, with a
     * fixed signData of 00.
     */
    static String upgrade(String code, String version, byte[] image) throws Exception {
        return new JSONObject().put("code", code).put("version", version).put("encFirmwareData", LkReader.hexString(image))
                .put("dataLength", image.length).put("signData", "00")
                .put("fileSHA1", LkReader.hexString(MessageDigest.getInstance("SHA-1").digest(image))).toString();
    }

    void connect() throws Exception {
        // Waits for the bounded callback, after which the controller must already hold the
        // reader's KSN and have reported it.
        controller.connectBluetoothDevice(1, ADDRESS);
        await(() -> events.contains("bounded"));
        assertEquals(KSN, controller.getCSwiperKsn());
        assertTrue(events.contains("ksn " + KSN));
        controller.setAmount("12.34", "", "156", CTransType.TRADE);
        controller.setInPutAble(true);
        // The reader answers later PIN prompts with 1234; a later test sets null instead and
        // expects a cancel.
        reader.setPin("1234");
    }

    void swipe(LkReader.Card card) throws Exception {
        // Clearing events and decoded lets await and the order assertions see only this swipe; a
        // null card leaves the reader waiting for one.
        events.clear();
        decoded = null;
        reader.present(card);
        controller.startCSwiper(0, RANDOM, APPEND, 30);
    }

    @Test
    public void readsMagneticIcAndContactlessCardsWithPinAndMac() throws Exception {
        connect();
        // Magnetic, IC and contactless cards are read in turn, and the callback between waiting
        // and decoded tells them apart: track, icc, or none.
        swipe(new LkReader.Card(LkReader.MAGNETIC, PAN, "2512", "WANG/LI"));
        await(() -> decoded != null);
        assertEquals("[waiting, track, decoded]", events.toString());
        assertEquals(DSN + KSN, decoded[0]);
        // Decrypting encTracks with TRACK_KEY must give the PAN, then D, then the expiry 2512 and
        // the digits that follow.
        assertTrue(LkReader.hexString(LkReader.decrypt(TRACK_KEY, LkReader.hex((String) decoded[1]))).startsWith(PAN + "D2512101"));
        assertEquals(32, decoded[2]);
        assertEquals(PAN, decoded[3]);
        assertEquals("2512", decoded[4]);
        // The MAC must equal LkReader.mac over APPEND under MAC_KEY, in hex.
        assertEquals(LkReader.hexString(LkReader.mac(MAC_KEY, APPEND)), decoded[5]);
        assertEquals(false, decoded[6]);
        // The PIN block must decrypt under PIN_KEY to LkReader's block for PIN 1234 and this PAN.
        assertArrayEquals(LkReader.pinBlock("1234", PAN), LkReader.decrypt(PIN_KEY, LkReader.hex((String) decoded[7])));
        assertEquals("100101", decoded[8]);
        assertTrue(((String) decoded[9]).startsWith("5049"));

        swipe(new LkReader.Card(LkReader.IC, PAN, "2612", "WANG/LI"));
        await(() -> decoded != null);
        assertEquals("[waiting, icc, decoded]", events.toString());
        assertEquals(PAN, decoded[3]);
        assertEquals("2612", decoded[4]);
        assertEquals(true, decoded[6]);
        assertEquals("100102", decoded[8]);

        // An IC read waits for the online result; this answer is expected to end in onICResponse
        // with status 0 before the next swipe.
        controller.sendOnlineProcessResult("8A023030");
        await(() -> events.contains("ic response 0"));

        swipe(new LkReader.Card(LkReader.CONTACTLESS, PAN, "2712", "WANG/LI"));
        await(() -> decoded != null);
        assertEquals("[waiting, decoded]", events.toString());
        assertTrue(LkReader.hexString(LkReader.decrypt(TRACK_KEY, LkReader.hex((String) decoded[1]))).startsWith(PAN + "D2712"));
        assertEquals(PAN, decoded[3]);
        assertEquals("2712", decoded[4]);
        assertEquals(true, decoded[6]);
        assertArrayEquals(LkReader.pinBlock("1234", PAN), LkReader.decrypt(PIN_KEY, LkReader.hex((String) decoded[7])));
        assertEquals("100103", decoded[8]);
    }

    @Test
    public void stopCSwiperCancelsTheWaitingSwipe() throws Exception {
        connect();
        swipe(null);
        await(reader::waitingForCard);
        controller.stopCSwiper();
        await(() -> events.contains("cancel"));
        assertFalse(reader.waitingForCard());
    }

    @Test
    public void connectWithBluetoothOffReportsNoBluetooth() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        controller.connectBluetoothDevice(1, ADDRESS);
        await(() -> events.contains("no bluetooth"));
        assertFalse(controller.isConnected());
    }

    @Test
    public void reportsCancelledPinDeclineAndSilentReader() throws Exception {
        connect();
        // With no PIN set, the swipe is expected to end in a cancel rather than a decode.
        reader.setPin(null);
        swipe(new LkReader.Card(LkReader.MAGNETIC, PAN, "2512", "WANG/LI"));
        await(() -> events.contains("cancel"));

        reader.setPin("1234");
        swipe(new LkReader.Card(LkReader.IC, PAN, "2612", "WANG/LI"));
        await(() -> decoded != null);
        // A different online result for the IC card is expected to produce error 1010.
        controller.sendOnlineProcessResult("8A023035");
        await(() -> events.contains("error 1010"));

        swipe(null);
        await(reader::waitingForCard);
        // The reader stays silent while the shadow clock jumps 41 seconds, longer than the 30
        // passed to startCSwiper, so a timeout must be reported.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(41));
        await(() -> events.contains("timeout"));
    }

    @Test
    public void upgradesFirmwareAndPassesTheOnlineCheck() throws Exception {
        startServer();
        connect();
        byte[] image = new byte[700];
        // Seed 3 makes the 700-byte image the same on every run.
        new java.util.Random(3).nextBytes(image);
        upgradeReply = upgrade("10000", "0200", image);
        events.clear();
        controller.checkRefresh(result);
        await(() -> events.contains("ok"));
        // The first request is the upgrade query, and it carries the reader's DSN as sn.
        assertTrue(requests.get(0).startsWith("upgrade ") && requests.get(0).contains("\"sn\":\"" + DSN + "\""));

        events.clear();
        controller.sendData(result);
        await(() -> events.contains("ok") && requests.size() == 2);
        // The 700-byte image is expected to go out as 512 bytes and then 188, with progress
        // reported before the first piece and after each piece.
        assertEquals("[0/700, 512/700, 700/700, ok]", events.toString());
        assertEquals("0200", reader.getFirmwareVersion());
        // The second request is the notify call, and it is marked isEnc 1.
        assertTrue(requests.get(1).startsWith("notify ") && requests.get(1).contains("\"isEnc\":\"1\""));
        // the installed upgrade is forgotten, the app's server address is kept
        assertEquals("", SharedFile.getStringData(context, "UPGRADE"));
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/", SharedFile.getStringData(context, "HTTP"));

        events.clear();
        controller.check21(result);
        await(() -> events.contains("ok"));
        // check21 sends a third request naming the P27A platform.
        assertTrue(requests.get(2).contains("\"platformId\":\"P27A\""));
    }

    @Test
    public void reportsUpgradeRefusals() throws Exception {
        startServer();
        connect();
        // A reply offering version 0100 is expected to fail with 103, and a reply with code 20001
        // is expected to fail with that same code.
        upgradeReply = upgrade("10000", "0100", new byte[16]);
        controller.checkRefresh(result);
        await(() -> events.contains("fail 103"));

        upgradeReply = upgrade("20001", "0200", new byte[16]);
        controller.checkRefresh(result);
        await(() -> events.contains("fail 20001"));
    }
}
