/*
 * Drives CLDSwiperController through one session over classic Bluetooth against a LandiCardReader:
 * connect, KSN and TUSN, key and AID loading, a chip trade with PIN and MAC, its online result,
 * then a contactless trade. Controller callbacks go into a Listeners queue, and each next() takes
 * the oldest call and asserts its name, so the expected names must follow the exact order the
 * controller reports them.
 */
package com.landicorp.mpos.rennemex;

import static com.landicorp.mpos.reader.LandiReaderTest.AID;
import static com.landicorp.mpos.reader.LandiReaderTest.MAC_KEY;
import static com.landicorp.mpos.reader.LandiReaderTest.MASTER_KEY;
import static com.landicorp.mpos.reader.LandiReaderTest.PAN;
import static com.landicorp.mpos.reader.LandiReaderTest.PIN_KEY;
import static com.landicorp.mpos.reader.LandiReaderTest.TRACK_KEY;
import static com.landicorp.mpos.readerBase.LandiReaderLink.KSN;
import static com.landicorp.mpos.readerBase.LandiReaderLink.MAC;
import static com.landicorp.mpos.readerBase.LandiReaderLink.TRANSPORT_KEY;
import static com.landicorp.mpos.readerBase.LandiReaderLink.TUSN;
import static com.landicorp.mpos.readerBase.LandiReaderLink.cipherKey;
import static com.landicorp.mpos.readerBase.LandiReaderLink.tdes;
import static com.landicorp.robert.comm.util.StringUtil.byte2HexStr;
import static com.landicorp.robert.comm.util.StringUtil.hexStr2Bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landicorp.mpos.reader.LandiMPos;
import com.landicorp.mpos.readerBase.BasicReader;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.mpos.readerBase.BasicReaderListeners.CardType;
import com.landicorp.mpos.readerBase.LandiReaderLink;
import com.landicorp.mpos.readerBase.Listeners;
import com.landicorp.mpos.readerBase.basicCommand.TlvUtils;
import com.landicorp.stub.LandiCardReader;
import com.landicorp.stub.LandiCardReader.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.crypto.Cipher;

/** CLDSwiperController's chip trade, against the stand-in reader over classic Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class CLDSwiperControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Listeners l = new Listeners();
    /**
     * This one object holds the KSN, TUSN and transport key the assertions compare against;
     * attachSpp attaches it, and present later gives it the cards.
     */
    private final LandiCardReader reader = LandiReaderLink.newReader();

    /** The keys the controller's trades use, all at index 0, loaded into the open reader, and the chip card's AID. */
    public static void loadKeysAndAid(Context context) throws InterruptedException {
        // A queue of its own keeps these replies apart from the caller's; all five requests go out
        // before any reply is taken, and the loop then expects the replies in request order.
        Listeners l = new Listeners();
        // The master key is wrapped under TRANSPORT_KEY, and the PIN, MAC and track keys under
        // MASTER_KEY, so the master key is loaded first; cipherKey appends the 4-byte check value
        // to each.
        new BasicReader(context).loadMasterKey((byte) 0, cipherKey(TRANSPORT_KEY, MASTER_KEY), l.of(BasicReaderListeners.LoadMasterKeyListener.class));
        LandiMPos.getInstance(context).loadPinKey((byte) 0, cipherKey(MASTER_KEY, PIN_KEY), l.of(BasicReaderListeners.LoadPinKeyListener.class));
        LandiMPos.getInstance(context).loadMacKey((byte) 0, cipherKey(MASTER_KEY, MAC_KEY), l.of(BasicReaderListeners.LoadMacKeyListener.class));
        LandiMPos.getInstance(context).loadTrackKey((byte) 0, cipherKey(MASTER_KEY, TRACK_KEY), l.of(BasicReaderListeners.LoadTrackKeyListener.class));
        new BasicReader(context).AddAid(AID, l.of(BasicReaderListeners.AddAidListener.class));
        for (String done : new String[]{"onLoadMasterKeySucc", "onLoadPinKeySucc", "onLoadMacKeySucc", "onLoadTrackKeySucc", "onAddAidSucc"}) {
            l.next(done);
        }
    }

    @Test
    public void connectsReadsKsnTusnAndAChipCardWithPinAndMacSendsTheOnlineResultAndReadsATappedCard() throws Exception {
        // The returned DeviceInfo is not needed; the call clears singletons left by other tests
        // and makes the reader answer on MAC.
        LandiReaderLink.attachSpp(context, reader);
        CLDSwiperController controller = new CLDSwiperController(context, l.of(CLDSwiperStateChangedListener.class));
        controller.connectBluetooth(45, MAC);
        l.next("onBluetoothBounding");
        l.next("onBluetoothBounded");
        controller.onGetKsn();
        assertEquals(KSN, l.next("onGetKsnCompleted")[0]);
        assertEquals(TUSN, controller.getTUSN());
        // Only the length is checked: ten digits come back as 16 characters.
        assertEquals(16, controller.getTUSNClipherText("0123456789").length());

        loadKeysAndAid(context);
        reader.present(new Card(CardType.IC_CARD, PAN, "2512").pin("123456"));
        controller.setAmount("1000", "消费", "156", "");
        controller.startCSwiper("1a2b3c".getBytes(), "0000000000000000".getBytes(), 45);
        l.next("onDetectIC");
        Object[] d = l.next("onDecodeCompleted");
        assertEquals(KSN, d[1]);
        assertEquals(PAN, d[7]);
        assertEquals("2512", d[8]);
        assertEquals("1", d[10]);
        assertEquals("MAC over 8 zero bytes", byte2HexStr(tdes(Cipher.ENCRYPT_MODE, MAC_KEY, new byte[8])), d[11]);
        // The amount "1000" set above comes back in tag 9F02 of d[12] as the 12-digit
        // "000000001000".
        assertEquals("000000001000", byte2HexStr(TlvUtils.getBytes(TlvUtils.parseTLV(hexStr2Bytes((String) d[12])), "9F02")));
        assertEquals(true, d[13]);
        // Both trades use the same PAN and PIN, so d[14] must decrypt under PIN_KEY to the same
        // block here and after the tap.
        assertEquals("06122662A9876FED", byte2HexStr(tdes(Cipher.DECRYPT_MODE, PIN_KEY, hexStr2Bytes((String) d[14]))));
        // d[15] advances by one per trade: "100102" here, "100103" after the tap.
        assertEquals("100102", d[15]);

        controller.sendOnlineProcessResult("00", "910A1122334455667788303071119F1804000000018607841E000000000000");
        Object[] response = l.next("onICResponse");
        assertEquals(0, response[0]);
        assertArrayEquals(hexStr2Bytes("2000000000"), (byte[]) response[1]);
        assertTrue(TlvUtils.parseTLV((byte[]) response[2]).containsKey("9F26"));

        reader.present(new Card(CardType.RF_CARD, PAN, "2512").pin("123456"));
        controller.startCSwiper("1a2b3c".getBytes(), "0000000000000000".getBytes(), 45);
        l.next("onDetectRF");
        d = l.next("onDecodeCompleted");
        // d[3], d[4] and d[5] are boxed ints; each is cast to a byte and printed as two hex
        // digits, so the three give six digits, put before d[2] with d[6] after to rebuild the
        // whole encrypted track.
        String track2Cipher = byte2HexStr(new byte[]{(byte) (int) d[3], (byte) (int) d[4], (byte) (int) d[5]}) + d[2] + d[6];
        assertTrue(new String(tdes(Cipher.DECRYPT_MODE, TRACK_KEY, hexStr2Bytes(track2Cipher))).startsWith(PAN + "D2512201"));
        assertEquals(PAN, d[7]);
        // d[10] is "3" for the tapped card where the chip trade gave "1".
        assertEquals("3", d[10]);
        assertEquals("06122662A9876FED", byte2HexStr(tdes(Cipher.DECRYPT_MODE, PIN_KEY, hexStr2Bytes((String) d[14]))));
        assertEquals("100103", d[15]);
        // Fails if any callback is still queued after both trades.
        l.nothingMore();
    }
}
