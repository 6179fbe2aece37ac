/*
 * Drives each vendor adapter the way the app does, against a VendorReader plugged in at ADDRESS.
 * HostApp.load creates an adapter by class name and swiper name; connect and swipeCard go through
 * the adapter, then reader.swipe or reader.insert makes the reader act, and host.await, host.last
 * and host.events read what the app was handed. trade runs the swipe path shared by the
 * per-adapter tests and returns the onDecodeCompleted arguments, whose last three fields
 * assertHeads checks. The reader is plugged in for each test object and unplugged after each test,
 * so no test sees another's reader.
 */
package com.rennemex.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jfpaldl.contract.DLContract.SwipeTaskImpl.VendorAdapter;
import com.rennemex.vendor.standin.VendorReader;
import com.rennemex.vendor.standin.VendorReader.Card;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The adapters over other vendors' SDKs, each driven as the app drives it, against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class VendorAdaptersTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String PAN = "6222600000000000001";
    private static final Card CARD = new Card("B" + PAN + "^ZHANG/SAN^2512101", PAN + "=2512101", "", "", "");
    private static final Card CHIP = new Card("", PAN + "=2512101", "", "01", "9F260812345678ABCDEF00");
    /**
     * DAMAGED has no first field and no separator in its second, and the adapters report it as
     * unreadable.
     */
    private static final Card DAMAGED = new Card("", PAN, "", "", "");
    /**
     * trade expects these bytes back as hex in decoded[6]: 1A2B3C4D from three adapters, 1a2b3c4d
     * from the DH one.
     */
    private static final byte[] RANDOM = {0x1a, 0x2b, 0x3c, 0x4d};

    private final HostApp host = new HostApp();
    /**
     * plugIn hands back the reader it registers, so the test can drive it and read its ksn.
     */
    private final VendorReader reader = VendorReader.plugIn(ADDRESS,
            new VendorReader("FFFF9876543210E00001", new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}));

    @After
    public void unplug() {
        VendorReader.unplug(ADDRESS);
    }

    @Test
    public void accSwiperReadsASwipedCard() throws Exception {
        Object[] decoded = trade(host.load("com.rennemex.vendor.ACCSwiper", "MI01"), reader.ksn, "1A2B3C4D");
        assertHeads(decoded, "MF00", "MI00", "MI");
        // decoded[14] must equal the PIN block the reader makes from 1234 and the card number.
        assertEquals(reader.pinBlock("1234", PAN), decoded[14]);
    }

    @Test
    public void xgdSwiperReadsASwipedCard() throws Exception {
        Object[] decoded = trade(host.load("com.rennemex.vendor.XGDCSwiper", "MX01"), reader.ksn, "1A2B3C4D");
        assertHeads(decoded, "MF00", "MI00", "MX");
        assertEquals(reader.pinBlock("1234", PAN), decoded[14]);
    }

    @Test
    public void tyNewSwiperReadsASwipedCard() throws Exception {
        Object[] decoded = trade(host.load("com.rennemex.vendor.TYNewCSwiper", "MW01"), reader.ksn, "1A2B3C4D");
        assertHeads(decoded, "MF00", "MI00", "MW");
        assertEquals(reader.pinBlock("1234", PAN), decoded[14]);
    }

    @Test
    public void dhSwiperReadsASwipedCard() throws Exception {
        // The QPOS adapter reports the link as a KSN of its own, empty; the trade's fields carry the reader's.
        Object[] decoded = trade(host.load("com.rennemex.vendor.DHCSwiper", "BZ01"), "", "1a2b3c4d");
        assertHeads(decoded, "FF00", "IC00", "BZ");
        assertEquals(reader.ksn, decoded[1]);
        // Both come from CARD's first field: the four digits after the second caret, and the text
        // between the carets.
        assertEquals("2512", decoded[8]);
        assertEquals("ZHANG/SAN", decoded[9]);
    }

    @Test
    public void dhSwiperReadsAChipThroughTheEmvApplication() throws Exception {
        VendorAdapter adapter = host.load("com.rennemex.vendor.DHCSwiper", "BZ01");
        adapter.connect(ADDRESS);
        // The swipe is started only once the KSN has been reported.
        host.await("onGetKsnCompleted");
        adapter.swipeCard("12.00", "01", RANDOM);
        host.await("onWaitingForCardSwipe");
        // The chip is inserted with no PIN, unlike the swipes in trade.
        reader.insert(CHIP, null);

        Object[] decoded = host.await("onDecodeCompleted");
        // The chip is detected before the decode is reported.
        assertTrue(host.events().indexOf("onDetectIC") < host.events().indexOf("onDecodeCompleted"));
        assertHeads(decoded, "FF00", "IC00", "BZ");
        // decoded[13] is true for a chip read, while trade expects false for a swipe.
        assertEquals(true, decoded[13]);
        assertEquals(CHIP.icData, decoded[12]);
        // The adapter enters no PIN for the reader's request: the app takes it, as the reader has no keyboard.
        assertEquals("", decoded[14]);
    }

    @Test
    public void readerErrorsReachTheAppAsEachAdapterMapsThem() throws Exception {
        VendorAdapter acc = host.load("com.rennemex.vendor.ACCSwiper", "MI01");
        // Without a reader the controller reports -200, which the ACC adapter drops.
        acc.swipeCard("12.00", "01", RANDOM);
        // host.events is still empty: no callback at all reached the app.
        assertEquals(Collections.emptyList(), host.events());
        acc.connect(ADDRESS);
        acc.swipeCard("12.00", "01", RANDOM);
        reader.swipe(DAMAGED, null);
        // Once connected, the damaged swipe reaches the app as the reader's UNREADABLE code.
        assertEquals(VendorReader.UNREADABLE, host.await("onError")[0]);

        VendorAdapter xgd = host.load("com.rennemex.vendor.XGDCSwiper", "MX01");
        xgd.swipeCard("12.00", "01", RANDOM);
        // last rather than await, since the XGD adapter reports the missing link before swipeCard
        // returns.
        assertEquals(VendorReader.NOT_CONNECTED, host.last("onError")[0]);

        VendorAdapter ty = host.load("com.rennemex.vendor.TYNewCSwiper", "MW01");
        ty.swipeCard("12.00", "01", RANDOM);
        // The TY adapter passes the unconnected swipe on with the code 0.
        assertEquals(0, host.last("onError")[0]);

        VendorAdapter dh = host.load("com.rennemex.vendor.DHCSwiper", "BZ01");
        dh.connect(ADDRESS);
        dh.swipeCard("12.00", "01", RANDOM);
        host.await("onWaitingForCardSwipe");
        reader.swipe(DAMAGED, null);
        // The DH adapter reports a damaged swipe through onDecodeError with -1, not through
        // onError.
        assertEquals(-1, host.await("onDecodeError")[0]);
        // A swiper name other than BZ01 makes the DH adapter report onError with 1 when loaded.
        host.load("com.rennemex.vendor.DHCSwiper", "XX01");
        assertEquals(1, host.last("onError")[0]);
    }

    @Test
    public void anAmountTheReaderRefusesInterruptsOnlyTheGuardedAdapters() throws Exception {
        for (String guarded : new String[]{"ACCSwiper", "TYNewCSwiper"}) {
            // Events are cleared for each adapter so the checks see only that adapter's.
            host.calls.clear();
            VendorAdapter adapter = host.load("com.rennemex.vendor." + guarded, "MW01");
            adapter.connect(ADDRESS);
            // The comma keeps the amount from parsing as a number.
            adapter.swipeCard("12,00", "01", RANDOM);
            assertTrue(guarded, host.events().contains("onInterrupted"));
            // The guarded adapters stop before waiting for a card.
            assertEquals(guarded, null, host.last("onWaitingForCardSwipe"));
        }
        VendorAdapter xgd = host.load("com.rennemex.vendor.XGDCSwiper", "MX01");
        xgd.connect(ADDRESS);
        // The XGD adapter lets the parse failure escape from swipeCard itself.
        assertThrows(NumberFormatException.class, () -> xgd.swipeCard("12,00", "01", RANDOM));
    }

    /**
     * Connects, swipes the card with a PIN keyed in and gives what the app is handed for it; then
     * starts a second trade and stops it, disconnects, and checks that no trade starts any more.
     */
    private Object[] trade(VendorAdapter adapter, String ksn, String random) {
        adapter.connect(ADDRESS);
        host.await("onBluetoothBounded");
        // The KSN expected differs by adapter, so each caller passes it in.
        assertEquals(ksn, host.await("onGetKsnCompleted")[0]);
        adapter.swipeCard("12.00", "01", RANDOM);
        host.await("onWaitingForCardSwipe");
        // The amount string reaches the reader unchanged.
        assertEquals("12.00", reader.amount);
        reader.swipe(CARD, "1234");
        Object[] decoded = host.await("onDecodeCompleted");
        assertEquals(random, decoded[6]);
        // The 19-digit card number keeps its first six and last four digits, and the nine between
        // become stars.
        assertEquals("622260*********0001", decoded[7]);
        assertEquals(false, decoded[13]);

        adapter.swipeCard("12.00", "01", RANDOM);
        // Stopping a trade that is waiting for a card reports onTradeCancel.
        adapter.stopSwipe();
        host.await("onTradeCancel");
        adapter.disconnectSwipe();
        adapter.swipeCard("12.00", "01", RANDOM);
        reader.swipe(CARD, "1234");
        // Two waits, one per trade started before the disconnect, and one decode: the swipe after
        // disconnectSwipe reached no trade.
        assertEquals(2, Collections.frequency(host.events(), "onWaitingForCardSwipe"));
        assertEquals(1, Collections.frequency(host.events(), "onDecodeCompleted"));
        return decoded;
    }

    /**
     * The last three decoded fields hold the track head, the chip head and the swiper name.
     */
    private static void assertHeads(Object[] decoded, String trackHead, String icHead, String swiperName) {
        assertEquals(trackHead, decoded[16]);
        assertEquals(icHead, decoded[17]);
        assertEquals(swiperName, decoded[18]);
    }
}
