/*
 * Runs CardSwiper and SwipeCardHandler over a Robolectric RFCOMM socket whose far side is a
 * StandInCardReader on a daemon thread. The reader holds one key under index 1 and answers with
 * the card set by present(). Each test binds, checks the KSN and starts a transaction, then reads
 * magnetic and chip cards and checks listener fields, deciphering PIN blocks with the same key.
 * Other tests cancel a waiting read, show a reader error code reaching onError and show a connect
 * to a closed socket. A Recorder queues callback names and keeps the last decoded fields, which
 * expect() checks in order.
 */
package com.welvimex.mposlib.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import app.mpos.core.api.SwipeListener;
import app.swipe.SwipeCardHandler;

import com.welvimex.mposlib.connection.ConnectionManager;
import com.welvimex.mposlib.swipe.StandInCardReader.Card;
import com.welvimex.mposlib.util.ByteUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CardSwiperTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String KSN = "FFFF9876543210E00001";
    private static final String KEY = "0123456789abcdeffedcba9876543210";
    private static final String PAN = "6222020200112233445";
    /**
     * Passed to every read; the IC data checks show tag 9F02 carrying the startTransaction amount
     * instead.
     */
    private static final byte[] AMOUNT = {0x12, 0x34};

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private BluetoothSocket link;
    private ShadowBluetoothSocket socket;
    private StandInCardReader reader;

    @Before
    public void joinReaderToSocket() throws IOException {
        // The socket Robolectric hands out for this address; its shadow gives the streams the
        // reader uses.
        link = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket = shadowOf(link);
        // The reader reads what the app writes to the output sink and answers through the input
        // feeder; its key map has an entry only for index 1.
        reader = new StandInCardReader(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), KSN,
                Collections.singletonMap(1, ByteUtil.hexStringToBytes(KEY)));
        Thread thread = new Thread(reader);
        // Daemon, so a reader still blocked on its stream does not keep the JVM running after the
        // tests.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void closeLink() throws IOException {
        ConnectionManager.getInstance().disconnect();
        // Closing the feeder ends the stream that the app's side of the socket reads from.
        socket.getInputStreamFeeder().close();
    }

    @Test
    public void cardSwiperReadsSwipedInsertedAndTappedCardsWithKsnAndPinBlock() throws Exception {
        CardSwiper swiper = boundSwiperInTransaction();

        // Type 1 is read as a magnetic card (onDetectTrack); types 2 and 4 come back as chip cards
        // (onDetectIC).
        reader.present(new Card(1, PAN, "2812", "201", "", "1234"));
        swiper.swipeCard(AMOUNT, new byte[]{1}, 1);
        recorder.expect("onWaitingForCardSwipe", "onDetectTrack", "onDecodeCompleted");
        assertEquals(KSN, recorder.decoded[1]);
        // The track 2 length is the PAN length plus 13: 19 + 13 = 32.
        assertEquals(PAN.length() + 13, recorder.decoded[4]);
        assertEquals(PAN, recorder.decoded[7]);
        assertEquals("0100101", recorder.decoded[11]);
        String pinInfo = (String) recorder.decoded[14];
        // A clear ISO format 0 block: 0, PIN length 4, PIN 1234, then F padding.
        assertEquals("041234ffffffffff", clearPinBlock(pinInfo, PAN));
        assertTrue(pinInfo.endsWith("FF1234"));

        reader.present(new Card(2, PAN, "2912", "220", "01", ""));
        swiper.swipeCard(AMOUNT, new byte[]{1}, 1);
        recorder.expect("onWaitingForCardSwipe", "onDetectIC", "onDecodeCompleted");
        assertEquals(KSN, recorder.decoded[1]);
        assertEquals("1100102", recorder.decoded[11]);
        // The IC info is the card's fifth value followed by its fourth: "01" + "220" gives
        // "01220".
        assertEquals("01220", recorder.decoded[12]);
        // A card with no PIN gives 24 F characters in place of a PIN block.
        assertEquals("FFFFFFFFFFFFFFFFFFFFFFFF", recorder.decoded[14]);
        // Tag 9F02, length 6, holds 000000000100, the 100 given to startTransaction, not the
        // 0x1234 passed to swipeCard.
        assertTrue((String) recorder.decoded[15], ((String) recorder.decoded[15]).contains("9f0206000000000100"));
        // The MAC must equal the reader's own MAC over key, PAN and expiry together with the card
        // random in field 10.
        assertEquals(StandInCardReader.cardMac(ByteUtil.hexStringToBytes(KEY), PAN, "2912", (String) recorder.decoded[10]),
                recorder.decoded[9]);

        reader.present(new Card(4, PAN, "3012", "220", "02", "5678"));
        swiper.swipeCard(AMOUNT, new byte[]{1}, 1);
        recorder.expect("onWaitingForCardSwipe", "onDetectIC", "onDecodeCompleted");
        assertEquals(PAN, recorder.decoded[7]);
        assertEquals("3012", recorder.decoded[8]);
        assertEquals("1100103", recorder.decoded[11]);
        assertEquals("02220", recorder.decoded[12]);
        assertEquals("045678ffffffffff", clearPinBlock((String) recorder.decoded[14], PAN));
        assertTrue(((String) recorder.decoded[15]).contains("9f0206000000000100"));

        swiper.disconnectDevice();
        recorder.expect("onDeviceDisConnected");
    }

    @Test
    public void cardSwiperStopCancelsTheWaitingReadAndDeviceErrorsKeepTheirCode() throws Exception {
        CardSwiper swiper = boundSwiperInTransaction();
        stopWhileReading(() -> swiper.swipeCard(AMOUNT, new byte[]{1}, 1), swiper::stopSwipe);

        // The reader has a key only under index 1, so asking for index 7 makes it answer with
        // NO_KEY, and onError must carry that same code.
        swiper.swipeCard(AMOUNT, new byte[]{1}, 7);
        recorder.expect("onWaitingForCardSwipe", "onError " + StandInCardReader.NO_KEY);
    }

    @Test
    public void cardSwiperReportsAFailedConnect() throws Exception {
        // With the socket closed before binding, the connect fails after onBluetoothBounding and
        // ends in onConnectTimeOut.
        link.close();
        new CardSwiper(context, recorder).bindDevice(0, ADDRESS);
        recorder.expect("onBluetoothBounding", "onConnectTimeOut");
    }

    @Test
    public void swipeCardHandlerReadsTappedSwipedAndInsertedCardsStopsAndCancels() throws Exception {
        // The handler reports the same callbacks as CardSwiper but fills the decoded fields
        // differently: IC data goes in field 12, the MAC and random share field 11, and a short
        // card type goes in field 15.
        SwipeCardHandler handler = new SwipeCardHandler(context, recorder);
        handler.startSwipe(30, ADDRESS);
        recorder.expect("onBluetoothBounding", "onBluetoothBounded", "onGetKsnCompleteted " + KSN);
        handler.startTransaction("100", "00000001", "7", "1");

        reader.present(new Card(4, PAN, "2812", "201", "00", "4321"));
        handler.readCard(AMOUNT, new byte[]{1}, 1);
        recorder.expect("onWaitingForCardSwipe", "onDetectIC", "onDecodeCompleted");
        assertEquals(KSN, recorder.decoded[1]);
        assertEquals(PAN, recorder.decoded[7]);
        assertEquals("1", recorder.decoded[10]);
        assertTrue((String) recorder.decoded[12], ((String) recorder.decoded[12]).contains("9f0206000000000100"));
        assertEquals("044321ffffffffff", clearPinBlock((String) recorder.decoded[14], PAN));
        // The handler's card type lacks the leading digit CardSwiper gives, for example "100103"
        // against "1100103".
        assertEquals("100103", recorder.decoded[15]);

        reader.present(new Card(1, PAN, "2812", "201", "", "1234"));
        handler.readCard(AMOUNT, new byte[]{1}, 1);
        recorder.expect("onWaitingForCardSwipe", "onDetectTrack", "onDecodeCompleted");
        assertEquals(PAN, recorder.decoded[7]);
        assertEquals("2812", recorder.decoded[8]);
        assertEquals("041234ffffffffff", clearPinBlock((String) recorder.decoded[14], PAN));
        assertEquals("100101", recorder.decoded[15]);
        reader.present(new Card(2, PAN, "2912", "220", "01", ""));
        handler.readCard(AMOUNT, new byte[]{1}, 1);
        recorder.expect("onWaitingForCardSwipe", "onDetectIC", "onDecodeCompleted");
        assertEquals("2912", recorder.decoded[8]);
        // The first 8 characters are the MAC and the rest are the card random it was computed
        // with.
        String macAndRandom = (String) recorder.decoded[11];
        assertEquals(StandInCardReader.cardMac(ByteUtil.hexStringToBytes(KEY), PAN, "2912", macAndRandom.substring(8)),
                macAndRandom.substring(0, 8));
        // the IC data, its cryptogram last, then the IC data random
        assertTrue((String) recorder.decoded[12], ((String) recorder.decoded[12]).matches(".*9f0206000000000100.*9f2608\\p{XDigit}{32}"));
        assertEquals("FFFFFFFFFFFFFFFFFFFFFFFF", recorder.decoded[14]);
        assertEquals("100102", recorder.decoded[15]);

        stopWhileReading(() -> handler.readCard(AMOUNT, new byte[]{1}, 1), handler::stopSwiper);

        // Cancelling the swipe also closes the link, so onDeviceDisConnected follows.
        handler.cancelSwipe();
        recorder.expect("onDeviceDisConnected");
    }

    /**
     * Every read needs a bound device with its KSN reported and a started transaction, so tests
     * begin here.
     */
    private CardSwiper boundSwiperInTransaction() throws InterruptedException {
        CardSwiper swiper = new CardSwiper(context, recorder);
        swiper.bindDevice(0, ADDRESS);
        recorder.expect("onBluetoothBounding", "onBluetoothBounded", "onGetKsnCompleteted " + KSN);
        swiper.startTransaction("100", "100", "156", "0");
        return swiper;
    }

    /**
     * Stops the transaction while the read waits for a card; the read ends cancelled.
     */
    private void stopWhileReading(Runnable read, Runnable stop) throws InterruptedException {
        Thread reading = new Thread(read);
        reading.start();
        // Waits up to 500 × 10 ms = 5 s for the reader to wait for a card, so the stop comes
        // during the read and not before it.
        for (int i = 0; i < 500 && !reader.isWaitingForCard(); i++) {
            Thread.sleep(10);
        }
        stop.run();
        // The read must end after the stop; the join gives it up to 5 s.
        reading.join(5000);
        recorder.expect("onWaitingForCardSwipe", "onTradeCancel");
    }

    /**
     * Deciphers the PIN block that opens pinInfo under the reader's key and takes the PAN out.
     */
    private static String clearPinBlock(String pinInfo, String pan) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        // The hex key holds 16 bytes, and DESede needs 24, so its first 8 bytes (16 hex
        // characters) are appended again.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ByteUtil.hexStringToBytes(KEY + KEY.substring(0, 16)), "DESede"));
        byte[] block = cipher.doFinal(ByteUtil.hexStringToBytes(pinInfo.substring(0, 16)));
        // The 12 PAN digits before the check digit, after 0000: for 6222020200112233445 that is
        // 0000020011223344.
        byte[] panBlock = ByteUtil.hexStringToBytes("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        // XOR with the PAN block leaves the clear PIN block of ISO format 0.
        for (int i = 0; i < 8; i++) block[i] ^= panBlock[i];
        return ByteUtil.bytesToHexString(block);
    }

    private static class Recorder implements SwipeListener {
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * Volatile because the callback thread writes it and the test thread reads it after
         * expect().
         */
        volatile Object[] decoded;

        /**
         * Each expected name must be the next one queued within 5 s; a timeout yields null and
         * fails the assertion.
         */
        void expect(String... expected) throws InterruptedException {
            for (String event : expected) {
                assertEquals(event, events.poll(5, TimeUnit.SECONDS));
            }
        }

        @Override
        public void onDecodeCompleted(String formatId, String ksn, String encTracks, int track1Length, int track2Length,
                                      int track3Length, String randomNumber, String maskedPan, String expiryDate,
                                      String cardMac, String cardRandom, String cardType, String icInfo, boolean isIc,
                                      String pinInfo, String icData) {
            // The arguments are kept in declaration order, so tests read them by index, such as 1
            // for the KSN, 7 for the PAN and 14 for the PIN field.
            decoded = new Object[]{formatId, ksn, encTracks, track1Length, track2Length, track3Length, randomNumber,
                    maskedPan, expiryDate, cardMac, cardRandom, cardType, icInfo, isIc, pinInfo, icData};
            events.add("onDecodeCompleted");
        }

        @Override
        public void onGetKsnCompleteted(String ksn) {
            events.add("onGetKsnCompleteted " + ksn);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // Only the code is kept, which lets a test compare against a reader error constant.
            events.add("onError " + errorCode);
        }

        @Override
        public void onBluetoothBounding() {
            events.add("onBluetoothBounding");
        }

        @Override
        public void onBluetoothBounded() {
            events.add("onBluetoothBounded");
        }

        @Override
        public void onConnectTimeOut() {
            events.add("onConnectTimeOut");
        }

        @Override
        public void onDeviceDisConnected() {
            events.add("onDeviceDisConnected");
        }

        @Override
        public void onWaitingForCardSwipe() {
            events.add("onWaitingForCardSwipe");
        }

        @Override
        public void onDetectTrack() {
            events.add("onDetectTrack");
        }

        @Override
        public void onDetectIC() {
            events.add("onDetectIC");
        }

        @Override
        public void onSwipeCardTimeOut() {
            events.add("onSwipeCardTimeOut");
        }

        @Override
        public void onTradeCancel() {
            events.add("onTradeCancel");
        }

        @Override
        public void onInterrupte() {
            events.add("onInterrupte");
        }
    }
}
