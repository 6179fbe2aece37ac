/*
 * Drives CSwiper through its listener against ME11Reader objects that ME11Driver attaches under a
 * Bluetooth address or AUDIO_JACK. Each test scripts the reader first (swipe, insert, tap, PIN,
 * cancel, paper) and then waits in Recorder.expect for the exact callbacks. A jack reader is used
 * only after a headset-plug broadcast. Decoded results are checked against the KSN, the masking of
 * the PAN and, for encrypted fields, by decrypting with the same KEY the reader holds.
 */
package com.newland.cswiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.newland.me.ME11Driver;
import com.newland.me.ME11Reader;
import com.newland.mtype.DeviceType;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.util.ISOUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class NewlandCardSwiperTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String CSN = "N3000012345";
    private static final String KSN = "FFFF9876543210E00001";
    /**
     * A 16-byte double-length key, which decrypt extends to the 24 bytes DESede takes.
     */
    private static final byte[] KEY = ISOUtils.hex2byte("0123456789ABCDEFFEDCBA9876543210");
    private static final String TRACK2 = "6222021234567890123=25122201234567";
    private static final String TRACK3 = "996222021234567890123=1561560500050006001013777770000000000000000000000=000000000000=000000000000";
    private static final byte[] KEY_A = { 0x11, 0x22, 0x33, 0x44 };
    private static final byte[] KEY_B = { 0x55, 0x66 };
    /**
     * startCSwiper passes these to the reader, whose date afterwards formats as 250131123000 under
     * yyMMddHHmmss.
     */
    private static final byte[] TIME = { 0x25, 0x01, 0x31, 0x12, 0x30, 0x00 };

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    /**
     * Built anew for each test, since JUnit creates one instance per test, and bound to recorder.
     */
    private final CSwiper swiper = CSwiper.newInstance(context, recorder);

    @After
    public void release() {
        swiper.deleteCSwiper();
        ME11Driver.detachAll();
    }

    @Test
    public void connectsOverBluetoothAndDisconnects() {
        ME11Driver.attach(ADDRESS, new ME11Reader(DeviceType.ME30, CSN, ISOUtils.hex2byte(KSN), KEY));
        // An address with no attached reader ends in onDetectNoBlueTooth once bounding starts, and
        // no device is present.
        swiper.connectBluetoothDevice(10, "66:77:88:99:AA:BB");
        recorder.expect("onBluetoothBounding", "onDetectNoBlueTooth");
        assertFalse(swiper.isDevicePresent());

        swiper.connectBluetoothDevice(10, ADDRESS);
        recorder.expect("onBluetoothBounding", "onBluetoothBounded");
        assertTrue(swiper.isDevicePresent());

        swiper.disconnectBT();
        recorder.expect("onInterrupted");
        assertFalse(swiper.isDevicePresent());
    }

    @Test
    public void getsKsnOverBluetoothAndFromTheAudioJack() {
        connectBluetooth(new ME11Reader(DeviceType.ME30, CSN, ISOUtils.hex2byte(KSN), KEY));
        // Over Bluetooth the KSN callback carries CSN; the jack reader below reports the KSN
        // itself.
        swiper.getKSN();
        recorder.expect("onGetKsnCompleted " + CSN);
        swiper.disconnectBT();
        recorder.expect("onInterrupted");

        // With Bluetooth disconnected and nothing plugged in, getKSN reports onWaitingForDevice
        // instead of a result.
        swiper.getKSN();
        recorder.expect("onWaitingForDevice");
        ME11Driver.attach(ME11Driver.AUDIO_JACK, new ME11Reader(DeviceType.ME11, CSN, ISOUtils.hex2byte(KSN), KEY));
        // Sticky, so a receiver registered later still sees the plug state.
        context.sendStickyBroadcast(headset(1));
        recorder.expect("onDevicePlugged");
        swiper.getKSN();
        recorder.expect("onGetKsnCompleted " + KSN);
    }

    @Test
    public void aReaderWithoutKsnReportsItIsNotInitialized() {
        ME11Driver.attach(ME11Driver.AUDIO_JACK, new ME11Reader(DeviceType.ME11, CSN, null, KEY));
        context.sendStickyBroadcast(headset(1));
        recorder.expect("onDevicePlugged");
        // A reader given a null KSN makes getKSN fail with NOT_INITIALIZED.
        swiper.getKSN();
        recorder.expect("onError " + SwiperError.NOT_INITIALIZED.code);
    }

    @Test
    public void swipesAMagneticCardWithPinOverBluetooth() throws Exception {
        ME11Reader reader = connectBluetooth(new ME11Reader(DeviceType.ME30, CSN, ISOUtils.hex2byte(KSN), KEY));
        reader.swipe(TRACK2, TRACK3);
        reader.enterPin("123456");
        swiper.setAmount("12.00", "", "");
        swiper.startCSwiper(0, KEY_A, KEY_B, TIME, 30);
        recorder.expect("onWaitingForCardSwipe", "onDecodeCompleted");
        Object[] card = recorder.decoded;

        // The SDK reports the KSN in lower case; ksnPsam at card[11] is the KSN followed by itself
        // without its first four digits.
        String ksn = KSN.toLowerCase();
        assertEquals(ksn, card[1]);
        assertEquals(ksn + ksn.substring(4), card[11]);
        // The 19-digit PAN shows its first six and last four digits around nine stars.
        assertEquals("622202*********0123", card[7]);
        assertEquals("2512", card[8]);
        assertEquals(24, card[4]);
        assertEquals(56, card[5]);
        // Tracks are padded with F to whole 8-byte blocks, with '=' carried as D. Track 2's 34
        // characters take 14 F to reach 48 hex digits, 24 bytes, matching card[4].
        String tracks = decrypt((String) card[2]);
        assertEquals((TRACK2 + "FFFFFFFFFFFFFF" + TRACK3 + "FFFFFFFFFFFFFFF").replace('=', 'D'), tracks);
        assertEquals(8, ((String) card[6]).length());
        assertEquals(16, ((String) card[10]).length());
        assertEquals(false, card[12]);
        assertEquals(CardData.TRANS_TYPE_1, card[15]);

        // The PIN field is 16 hex digits of encrypted block, followed by the first eight KSN
        // digits, FF and KEY_A in hex.
        String pinField = (String) card[13];
        assertEquals(KSN.substring(0, 8) + "FF11223344", pinField.substring(16));
        byte[] block = ISOUtils.hex2byte(decrypt(pinField.substring(0, 16)));
        // The PAN field is four zeros and the twelve digits before the PAN's last one; XORing it
        // out leaves length 06, PIN 123456 and F padding.
        byte[] panBlock = ISOUtils.hex2byte("0000123456789012");
        for (int i = 0; i < 8; i++) {
            block[i] ^= panBlock[i];
        }
        assertEquals("06123456FFFFFFFF", ISOUtils.hexString(block));
        assertEquals("250131123000", new java.text.SimpleDateFormat("yyMMddHHmmss").format(reader.getDeviceDate()));
    }

    @Test
    public void aCancelAtTheReaderAndAPinTimeoutAreReported() {
        ME11Reader reader = connectBluetooth(new ME11Reader(DeviceType.ME31, CSN, ISOUtils.hex2byte(KSN), KEY));
        // A cancel queued at the reader ends the next startCSwiper in onTradeCancel.
        reader.pressCancel();
        swiper.startCSwiper(0, KEY_A, KEY_B, TIME, 30);
        recorder.expect("onWaitingForCardSwipe", "onTradeCancel");

        // A swipe with no PIN keyed on this reader ends in onTimeout.
        reader.swipe(TRACK2, null);
        swiper.startCSwiper(0, KEY_A, KEY_B, TIME, 30);
        recorder.expect("onWaitingForCardSwipe", "onTimeout");

        // A time of two bytes instead of six fails with SWIPE_FAILED before any waiting callback.
        swiper.startCSwiper(0, KEY_A, KEY_B, new byte[] { 0x25, 0x13 }, 30);
        recorder.expect("onError " + SwiperError.SWIPE_FAILED.code);
    }

    @Test
    public void detectsAChipCardAndReadsAContactlessOneWithPin() {
        ME11Reader reader = connectBluetooth(new ME11Reader(DeviceType.ME31S, CSN, ISOUtils.hex2byte(KSN), KEY));
        // An inserted chip card stops at onDetectIcc; reading it takes doEmvApp, as runEmv does.
        reader.insert(TRACK2);
        swiper.startCSwiper(0, KEY_A, KEY_B, TIME, 30);
        recorder.expect("onWaitingForCardSwipe", "onDetectIcc");

        // A tapped card returns its PAN unmasked, with isIcCard true and TRANS_TYPE_3.
        reader.tap(TRACK2);
        reader.enterPin("123456");
        swiper.setAmount("12.00", "", "");
        swiper.startCSwiper(0, KEY_A, KEY_B, TIME, 30);
        recorder.expect("onWaitingForCardSwipe", "onDecodeCompleted");
        Object[] card = recorder.decoded;
        assertEquals("6222021234567890123", card[7]);
        assertEquals("2512", card[8]);
        assertEquals(KSN.toLowerCase(), card[1]);
        assertEquals(true, card[12]);
        assertEquals(CardData.TRANS_TYPE_3, card[15]);
        // Amount 12.00 appears as 000000001200 after 9f0206. Then comes 5a with length 0a: ten
        // bytes holding the 19 PAN digits plus an f pad.
        assertTrue((String) card[14], ((String) card[14]).startsWith("9f0206000000001200" + "5a0a6222021234567890123f"));
        assertEquals(KSN.substring(0, 8) + "FF11223344", ((String) card[13]).substring(16));
    }

    @Test
    public void runsAnInsertedCardThroughEmvWithPinAndCompletesIt() {
        ME11Reader reader = connectBluetooth(new ME11Reader(DeviceType.ME30, CSN, ISOUtils.hex2byte(KSN), KEY));
        reader.enterPin("123456");
        runEmv(reader, CardData.TRANS_TYPE_1);
        // The chip path appends the same KSN prefix, FF and KEY_A after the encrypted PIN block.
        assertEquals(KSN.substring(0, 8) + "FF11223344", ((String) recorder.decoded[13]).substring(16));

        // Sending the online result ends the session with onInterrupted.
        swiper.sendOnlineProcessResult("910A0102030405060708" + "3030");
        recorder.expect("onInterrupted");
    }

    @Test
    public void runsEmvOnTheLevel2KernelOfAnMe15b() {
        runEmv(connectBluetooth(new ME11Reader(DeviceType.ME15B, CSN, ISOUtils.hex2byte(KSN), KEY)), CardData.TRANS_TYPE_1);
        swiper.sendOnlineProcessResult("910A0102030405060708" + "3035");
        recorder.expect("onInterrupted");
    }

    @Test
    public void runsEmvOnTheAudioJackReader() {
        // The jack reader reports chip data as TRANS_TYPE_2, while the Bluetooth ME30 and ME15B
        // report TRANS_TYPE_1.
        runEmv(audioJackReader(), CardData.TRANS_TYPE_2);
    }

    /**
     * Inserts the card, runs doEmvApp to the online request and checks the chip block read from
     * the card: its PAN, expiry, track 2 and chip data.
     */
    private void runEmv(ME11Reader reader, String cardMode) {
        reader.insert(TRACK2);
        swiper.setAmount("12.00", "0", "");
        swiper.startCSwiper(0, KEY_A, KEY_B, TIME, 30);
        recorder.expect("onWaitingForCardSwipe", "onDetectIcc");
        swiper.doEmvApp();
        recorder.expect("onDecodeCompleted");
        Object[] card = recorder.decoded;
        assertEquals("6222021234567890123", card[7]);
        assertEquals("2512", card[8]);
        assertEquals(KSN, ((String) card[1]).toUpperCase());
        assertEquals(true, card[12]);
        assertEquals(cardMode, card[15]);
        assertTrue((String) card[14], ((String) card[14]).toUpperCase().contains("5A0A6222021234567890123F"));
        assertEquals(24, card[4]);
    }

    @Test
    public void swipesWithoutPinOnTheAudioJackReader() {
        ME11Reader reader = audioJackReader();
        reader.swipe(TRACK2, null);
        swiper.startCSwiper(0, KEY_A, KEY_B, TIME, 30);
        recorder.expect("onWaitingForCardSwipe", "onDecodeCompleted");
        assertEquals("622202*********0123", recorder.decoded[7]);
        // Unlike the ME31 above, the jack reader completes a swipe without a PIN, leaving pinBlock
        // null and the track 3 length 0.
        assertEquals(0, recorder.decoded[5]);
        assertNull(recorder.decoded[13]);
    }

    @Test
    public void swipesOnTheAudioJackReaderBeforeAnyOtherCall() {
        ME11Reader reader = new ME11Reader(DeviceType.ME11, CSN, ISOUtils.hex2byte(KSN), KEY);
        ME11Driver.attach(ME11Driver.AUDIO_JACK, reader);
        context.sendStickyBroadcast(headset(1));
        recorder.expect("onDevicePlugged");
        reader.swipe(TRACK2, null);
        swiper.startCSwiper(0, KEY_A, KEY_B, TIME, 30);
        // With no earlier getKSN, startCSwiper fetches the KSN first, so onGetKsnCompleted comes
        // before the swipe callbacks.
        recorder.expect("onGetKsnCompleted " + KSN, "onWaitingForCardSwipe", "onDecodeCompleted");
        assertEquals("622202*********0123", recorder.decoded[7]);
    }

    @Test
    public void printsAndSetsTheReadersTime() {
        ME11Reader reader = connectBluetooth(new ME11Reader(DeviceType.ME31, CSN, ISOUtils.hex2byte(KSN), KEY));
        // Each print lands in the reader's log, where a bitmap is entered by its size and the
        // offset passed to printBitMap.
        assertEquals(PrinterResult.SUCCESS, swiper.printString("TOTAL 12.00"));
        swiper.printBitMap(8, Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        assertEquals(PrinterResult.SUCCESS, swiper.printScript("签购单"));
        assertEquals(Arrays.asList("TOTAL 12.00", "bitmap 64x32 at 8", "签购单"), reader.getPrinted());
        assertEquals(PrinterStatus.NORMAL, swiper.getPrinterStatus());
        // Once the paper is gone the status turns OUT_OF_PAPER and printing fails.
        reader.setPaper(false);
        assertEquals(PrinterStatus.OUT_OF_PAPER, swiper.getPrinterStatus());
        assertEquals(PrinterResult.FAILED, swiper.printString("again"));

        // A java.sql.Date passed to setPosTime must come back equal from the reader.
        java.sql.Date date = new java.sql.Date(1700000000000L);
        swiper.setPosTime(date);
        assertEquals(date, reader.getDeviceDate());
    }

    @Test
    public void headsetPlugAndUnplugReachTheListener() {
        context.sendBroadcast(headset(1));
        recorder.expect("onDevicePlugged");
        // A second plug with state 1 raises no callback; only the change to 0 does.
        context.sendBroadcast(headset(1));
        context.sendBroadcast(headset(0));
        recorder.expect("onDeviceUnplugged");
    }

    /**
     * Plugs an ME11 in at the jack and reads its KSN once, so the swiper already holds the KSN
     * when the test starts swiping.
     */
    private ME11Reader audioJackReader() {
        ME11Reader reader = new ME11Reader(DeviceType.ME11, CSN, ISOUtils.hex2byte(KSN), KEY);
        ME11Driver.attach(ME11Driver.AUDIO_JACK, reader);
        context.sendStickyBroadcast(headset(1));
        recorder.expect("onDevicePlugged");
        swiper.getKSN();
        recorder.expect("onGetKsnCompleted " + KSN);
        return reader;
    }

    private ME11Reader connectBluetooth(ME11Reader reader) {
        ME11Driver.attach(ADDRESS, reader);
        swiper.connectBluetoothDevice(10, ADDRESS);
        recorder.expect("onBluetoothBounding", "onBluetoothBounded");
        return reader;
    }

    private static Intent headset(int state) {
        // Both the state and microphone extras get the same value.
        return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", state);
    }

    private static String decrypt(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        // DESede needs 24 bytes: KEY's two halves plus its first half again, giving K1 K2 K1. With
        // NoPadding the input must be whole 8-byte blocks.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ISOUtils.concat(KEY, Arrays.copyOf(KEY, 8)), "DESede"));
        return ISOUtils.hexString(cipher.doFinal(ISOUtils.hex2byte(hex)));
    }

    /** Records the listener's calls as they reach the main thread. */
    private static class Recorder implements CNLSwiperListener {
        /**
         * Callbacks add to this list while expect reads and clears it, so it is synchronized.
         */
        private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        Object[] decoded;

        /** Runs the main looper until these events came, in order, and forgets them. */
        void expect(String... expected) {
            List<String> wanted = Arrays.asList(expected);
            // Stops once as many events arrived as wanted, or after 500 rounds of idling and a 10
            // ms sleep, about 5 s. The final idle picks up anything posted meanwhile, and the
            // exact comparison fails on extra, missing or reordered events.
            for (int i = 0; i < 500 && events.size() < wanted.size(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(wanted, new ArrayList<String>(events));
            events.clear();
        }

        public void onDevicePlugged() { events.add("onDevicePlugged"); }
        public void onDeviceUnplugged() { events.add("onDeviceUnplugged"); }
        public void onWaitingForDevice() { events.add("onWaitingForDevice"); }
        public void onDeviceDetected() { events.add("onDeviceDetected"); }
        public void onBluetoothBounding() { events.add("onBluetoothBounding"); }
        public void onBluetoothBounded() { events.add("onBluetoothBounded"); }
        public void onDetectNoBlueTooth() { events.add("onDetectNoBlueTooth"); }
        public void onGetKsnCompleted(String ksn) { events.add("onGetKsnCompleted " + ksn); }
        public void onWaitingForCardSwipe() { events.add("onWaitingForCardSwipe"); }
        public void onDetectIcc() { events.add("onDetectIcc"); }
        public void onTimeout() { events.add("onTimeout"); }
        public void onTradeCancel() { events.add("onTradeCancel"); }
        public void onInterrupted() { events.add("onInterrupted"); }
        public void onError(int code, String message) { events.add("onError " + code); }

        public void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length,
                int track2Length, int track3Length, String randomNumber, String maskedPAN, String expiryDate,
                String cardHolderName, String mac, String ksnPsam, boolean isIcCard, String pinBlock, String icData,
                String cardMode) {
            // decoded keeps the parameters in declaration order, so card[n] in the tests is the
            // nth one: 1 ksn, 2 encTracks, 4 and 5 track lengths, 7 maskedPAN, 8 expiry, 12
            // isIcCard, 13 pinBlock, 14 icData, 15 cardMode.
            decoded = new Object[] { formatID, ksn, encTracks, track1Length, track2Length, track3Length, randomNumber,
                    maskedPAN, expiryDate, cardHolderName, mac, ksnPsam, isIcCard, pinBlock, icData, cardMode };
            events.add("onDecodeCompleted");
        }

        public void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length,
                int track2Length, int track3Length, String randomNumber, String maskedPAN, String expiryDate,
                String cardHolderName, String mac, String ksnPsam, String icData, boolean isIcCard, String pinBlock,
                String cardMode) {
            // This overload leaves decoded untouched and records a different event name, so a test
            // expecting onDecodeCompleted fails if the swiper calls it.
            events.add("onDecodeCompleted (earlier order)");
        }
    }
}
