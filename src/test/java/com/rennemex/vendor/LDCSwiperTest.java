/*
 * Drives the LDCSwiper adapter through HostApp over a Landi reader reached by SPP. Each request
 * the link carries goes to the reader's apply function, and a null reply, meaning the reader has
 * nothing to send while it waits for a card, releases a semaphore. Setup connects and checks the
 * event order up to the KSN. Then one test reads a swiped card with PIN and decrypts its track and
 * PIN fields, then cancels a waiting read. The other test shows a reader error reaching onError
 * with its code and message.
 */
package com.rennemex.vendor;

import static com.landicorp.mpos.reader.LandiReaderTest.PAN;
import static com.landicorp.mpos.reader.LandiReaderTest.PIN_KEY;
import static com.landicorp.mpos.reader.LandiReaderTest.TRACK_KEY;
import static com.landicorp.mpos.readerBase.LandiReaderLink.KSN;
import static com.landicorp.mpos.readerBase.LandiReaderLink.MAC;
import static com.landicorp.mpos.readerBase.LandiReaderLink.tdes;
import static com.landicorp.robert.comm.util.StringUtil.byte2HexStr;
import static com.landicorp.robert.comm.util.StringUtil.hexStr2Bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jfpaldl.contract.DLContract.SwipeTaskImpl.VendorAdapter;
import com.landicorp.mpos.readerBase.BasicReader;
import com.landicorp.mpos.readerBase.BasicReaderListeners.CardType;
import com.landicorp.mpos.readerBase.LandiReaderLink;
import com.landicorp.mpos.rennemex.CLDSwiperControllerTest;
import com.landicorp.stub.LandiCardReader;
import com.landicorp.stub.LandiCardReader.Card;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

import javax.crypto.Cipher;

/** The Landi adapter driven as the app drives it, over CLDSwiperController and the Landi stand-in reader on classic Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class LDCSwiperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final HostApp host = new HostApp();
    private final LandiCardReader reader = LandiReaderLink.newReader();
    /** Released each time the reader goes silent, waiting for a card. */
    private final Semaphore waiting = new Semaphore(0);
    private VendorAdapter adapter;

    @Before
    public void connect() throws Exception {
        // A null reply means the reader is silent waiting for a card; the release lets a test wait
        // for that moment.
        LandiReaderLink.attachSpp(context, request -> {
            byte[] reply = reader.apply(request);
            if (reply == null) {
                waiting.release();
            }
            return reply;
        });
        adapter = host.load("com.rennemex.vendor.LDCSwiper", "ML01");
        adapter.connect(MAC);
        // The KSN the adapter reports equals the link's KSN constant, and it is the third event
        // after the two bluetooth events.
        assertEquals(KSN, host.await("onGetKsnCompleted")[0]);
        assertEquals(Arrays.asList("onBluetoothBounding", "onBluetoothBounded", "onGetKsnCompleted"), host.events());
    }

    @Test
    public void swipesACardWithPinStopsAWaitAndDisconnects() throws Exception {
        // Keys and AID are loaded before the card is shown; without this the reader refuses the
        // track cipher, as in the second test.
        CLDSwiperControllerTest.loadKeysAndAid(context);
        reader.present(new Card(CardType.MAGNETIC_CARD, PAN, "2512").pin("123456"));
        adapter.swipeCard("1000", "", new byte[]{0x1a, 0x2b, 0x3c});
        Object[] d = host.await("onDecodeCompleted");
        assertEquals(PAN, d[7]);
        assertEquals("0", d[10]);
        // The track 2 cipher comes as its first three bytes, its middle and its last 8 hex digits.
        String track2 = String.format("%02X%02X%02X", (int) d[3] & 0xFF, (int) d[4] & 0xFF, (int) d[5] & 0xFF) + d[2] + d[6];
        // The deciphered track starts with the PAN, then D and the card's expiry 2512.
        assertTrue(new String(tdes(Cipher.DECRYPT_MODE, TRACK_KEY, hexStr2Bytes(track2))).startsWith(PAN + "D2512201"));
        assertEquals("06122662A9876FED", byte2HexStr(tdes(Cipher.DECRYPT_MODE, PIN_KEY, hexStr2Bytes((String) d[14]))));
        // Fields 16 to 18 hold fixed strings that end with this adapter's own code.
        assertArrayEquals(new Object[]{"MF00", "MI00", "ML"}, Arrays.copyOfRange(d, 16, 19));

        // With no card the reader stays silent, and acquire() blocks until it does, so stopSwipe
        // lands while the read is pending.
        reader.present(null);
        adapter.swipeCard("1000", "", new byte[]{0x1a});
        waiting.acquire();
        adapter.stopSwipe();
        // The link reports the cancel it carried out (12), which the controller passes on as an error.
        assertArrayEquals(new Object[]{12, "Cancel success."}, host.await("onError"));
        adapter.disconnectSwipe();
        // A fresh BasicReader reports no connection once the adapter has disconnected.
        assertFalse(new BasicReader(context).isConnected());
    }

    @Test
    public void readerErrorReachesOnError() throws Exception {
        // No track key is loaded, so the reader refuses the track cipher.
        reader.present(new Card(CardType.MAGNETIC_CARD, PAN, "2512").pin("123456"));
        adapter.swipeCard("1000", "", new byte[]{0x1a});
        // The reader's error code and message reach onError unchanged.
        assertArrayEquals(new Object[]{0xCA04, "密钥不存在"}, host.await("onError"));
        // onDetectTrack comes right before onError: the card was seen and the failure came after,
        // at the track cipher.
        assertEquals("onDetectTrack", host.events().get(host.events().size() - 2));
    }
}
