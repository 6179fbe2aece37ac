package com.rennemex.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jfpaldl.contract.DLContract.SwipeTaskImpl.VendorAdapter;
import com.renritec.controller.JHLSwiperController;
import com.renritec.standin.JHLReader;
import com.renritec.standin.JHLReaderSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The JHL adapter driven as the app drives it, over the JHL controller and its stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class JHLCSwiperTest {

    /**
     * The reader is plugged in at the same address the adapter connects to, so the adapter's
     * socket reaches it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private final HostApp host = new HostApp();
    private JHLReader reader;
    private VendorAdapter adapter;

    @Before
    public void setUp() throws Exception {
        reader = JHLReaderSocket.plugIn(new JHLReader("JHL-0001", "12345678", "P0001", 80), ADDRESS);
        adapter = host.load("com.rennemex.vendor.JHLCSwiper", "MJ01");
    }

    @After
    public void tearDown() {
        // The controller comes from getInstance, so it is released here as well as the adapter
        // being disconnected, before the reader stops.
        adapter.disconnectSwipe();
        JHLSwiperController.getInstance(RuntimeEnvironment.getApplication()).release();
        reader.stop();
    }

    @Test
    public void connectsDetectsAChipAndStopsAtTheBlankedSwipeFormat() throws Exception {
        adapter.connect(ADDRESS);
        host.await("onBluetoothBounded");
        // The adapter asks for the KSN itself; the controller's blanked formats leave it empty.
        assertEquals("", host.await("onGetKsnCompleted")[0]);
        assertTrue(adapter.isHasKeyBoard());

        // The card answers every APDU with 90 00.
        reader.insertCard("6222600000000000001", new byte[]{0x3b, 0x69, 0x00}, apdu -> new byte[]{(byte) 0x90, 0});
        host.await("onDetectIC");
        // The controller's blanked amount format throws before a frame goes out: the adapter reports it.
        adapter.swipeCard("1200", "01", new byte[]{0x1a, 0x2b});
        host.await("onInterrupted");

        adapter.stopSwipe();
        adapter.disconnectSwipe();
        // Checked on the controller the adapter drives, not through the adapter's own callbacks.
        assertFalse(JHLSwiperController.getInstance(RuntimeEnvironment.getApplication()).isDevicePresent());
    }
}
