package com.rennemex.vendor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jfpaldl.contract.DLContract.SwipeTaskImpl.VendorAdapter;
import com.mf.mpos.MfLink;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.reader.MfStandInReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The MF adapter driven as the app drives it, over the MF controller and its stand-in reader on SPP. */
@RunWith(RobolectricTestRunner.class)
public class MFCSwiperTest {

    /**
     * The part before D is the PAN that onDecodeCompleted reports in full in d[7].
     */
    private static final String TRACK2 = "6222021234567890123D25122011234567";

    private final HostApp host = new HostApp();
    private MfLink link;
    private VendorAdapter adapter;

    @Before
    public void setUp() throws Exception {
        link = new MfLink().spp();
        adapter = host.load("com.rennemex.vendor.MFCSwiper", "MF01");
    }

    @After
    public void tearDown() {
        link.close();
    }

    /** The adapter's calls block on the reader, so they run off the main thread, as the app's would. */
    private void run(Runnable call) throws Exception {
        // link.call takes something that returns a value, so the Runnable is wrapped to return
        // null.
        link.call(() -> {
            call.run();
            return null;
        });
    }

    @Test
    public void connectsSwipesWithPinStopsAndDisconnects() throws Exception {
        run(() -> adapter.connect(MfLink.ADDR));
        assertEquals(Arrays.asList("onBluetoothBounding", "onBluetoothBounded", "onGetKsnCompleted"), host.events());
        assertEquals("FFFF9876543210E000011122334455667788", host.last("onGetKsnCompleted")[0]);

        link.loadKeys();
        link.reader.pin = "123456";
        link.reader.present(new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.MAGCARD, TRACK2));
        run(() -> adapter.swipeCard("1000", "", new byte[]{0x1a, 0x2b, 0x3c}));
        // host.last is read right after run returns, so the whole trade must have finished inside
        // that call.
        Object[] d = host.last("onDecodeCompleted");
        assertEquals("6222021234567890123", d[7]);
        assertEquals("0", d[10]);
        // A keypad model forwards the reader's PIN field, whose serial is the KSN bytes as hex text.
        assertEquals(d[6] + "FF1a2b3c", ((String) d[14]).substring(16));
        assertEquals("", d[15]);
        assertArrayEquals(new Object[]{"MF00", "MI00", "MF"}, Arrays.copyOfRange(d, 16, 19));

        run(adapter::stopSwipe);
        // stopSwipe is checked by the last command the reader recorded, not by a callback.
        assertEquals(Integer.valueOf(0x1A02), link.reader.commands.get(link.reader.commands.size() - 1));
        adapter.disconnectSwipe();
        assertFalse(Controler.posConnected());
    }

    @Test
    public void chipCardTheReaderCannotStartReachesOnError() throws Exception {
        // A model other than M60M-READER takes the card-reader path; the reader holds no AID, so EMV fails to start.
        link.reader.posVer = "MP60 V2.1";
        run(() -> adapter.connect(MfLink.ADDR));
        link.reader.present(new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.ICCARD, TRACK2));
        run(() -> adapter.swipeCard("1000", "", new byte[]{0x1a}));
        assertArrayEquals(new Object[]{3, "FAIL"}, host.last("onError"));
        // The last four events must come in this order, with the error after decoding has started.
        assertEquals(Arrays.asList("onWaitingForCardSwipe", "onDetectIC", "onDecodingStart", "onError"),
                host.events().subList(host.events().size() - 4, host.events().size()));
    }
}
