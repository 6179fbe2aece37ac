package com.landicorp.mpos.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landicorp.mpos.commonClass.MPosDeviceInfo;
import com.landicorp.mpos.commonClass.MPosTusnInfo;
import com.landicorp.mpos.readerBase.BasicReader;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.mpos.readerBase.BasicReaderListeners.DeviceElectricity;
import com.landicorp.mpos.readerBase.LandiReaderLink;
import com.landicorp.mpos.readerBase.Listeners;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.util.StringUtil;
import com.landicorp.stub.LandiCardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LandiMPosTest {
    private static final String KSN = "FFFF9876543210E00001";
    private static final String TUSN = "00000302Q3NL00012345";
    private static final byte[] TRANSPORT_KEY = StringUtil.hexStr2Bytes("00112233445566778899AABBCCDDEEFF");

    private final Context context = RuntimeEnvironment.getApplication();
    private final Listeners l = new Listeners();
    private final LandiCardReader reader = new LandiCardReader(KSN, TUSN, TRANSPORT_KEY);
    private LandiMPos mpos;

    /** Opens the reader over BLE through LandiMPos. */
    private void open() throws Exception {
        DeviceInfo info = LandiReaderLink.attach(context, reader);
        mpos = LandiMPos.getInstance(context);
        mpos.openDevice(info, l.of(BasicReaderListeners.OpenDeviceListener.class));
        l.next("openSucc");
    }

    @Test
    public void openReadsDeviceInfoClockBatteryTusnAndCloses() throws Exception {
        open();
        // The second command waits in the machine until the first is answered.
        mpos.getDeviceInfo(l.of(BasicReaderListeners.GetDeviceInfoListener.class));
        mpos.setDateTime("20240102030405", l.of(BasicReaderListeners.SetDateTimeListener.class));
        MPosDeviceInfo info = (MPosDeviceInfo) l.next("onGetDeviceInfoSucc")[0];
        assertEquals(KSN, info.clientSN);
        assertEquals(TUSN, info.terminalSn);
        assertEquals("85", info.electPercent);
        l.next("onSetDateTimeSucc");
        mpos.getDateTime(l.of(BasicReaderListeners.GetDateTimeListener.class));
        assertTrue(((String) l.next("onGetDateTimeSucc")[0]).startsWith("202401020304"));
        new BasicReader(context).getDeviceElectricity(l.of(BasicReaderListeners.GetDeviceElectricityListener.class));
        assertEquals(DeviceElectricity.HIGH_BATTERY, l.next("onGetDeviceElectricitySucc")[0]);
        mpos.getTusnInfo("345678", l.of(BasicReaderListeners.GetTusnInfoListener.class));
        MPosTusnInfo tusn = (MPosTusnInfo) l.next("onGetTusnInfoSucc")[0];
        assertEquals(TUSN, tusn.getTusn());
        assertEquals(16, tusn.getTusnEnc().length());

        mpos.closeDevice();
        assertFalse(new BasicReader(context).isConnected());
        assertNotSame(mpos, LandiMPos.getInstance(context));
    }
}
