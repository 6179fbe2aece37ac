package com.dorvovan.oaf.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv2_extend.CallBackCardInterface_Extend;
import com.dorvovan.oaf.card.StartPbocOptionAttribute;
import com.dorvovan.oaf.key.PbocAttribute;
import de.greenrobot.event.EventBus;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import oaf.datahub.DatahubInit;
import oaf.datahub.MposStandIn;
import oaf.datahub.protocol.ResponseData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.scf4a.ConnSession;
import org.scf4a.Event;

@RunWith(RobolectricTestRunner.class)
public class CardAPI_ExtendTest {
    private static final String PAN = "6225881234567890";
    private static final byte[] TRACK = "6225881234567890D2512201".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ATR = ByteUtils.hexString2ByteArray("3B6500002063CBA600");
    private static final byte[] TERMINAL_TLV = ByteUtils.hexString2ByteArray("9F1A0201569C0100");

    private final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
    private PipedOutputStream toMpos;
    private PipedOutputStream fromMpos;
    private CardAPI_Extend api;

    @Before
    public void connect() throws Exception {
        PipedInputStream mposIn = new PipedInputStream();
        toMpos = new PipedOutputStream(mposIn);
        fromMpos = new PipedOutputStream();
        PipedInputStream hostIn = new PipedInputStream(fromMpos);
        MposStandIn mpos = new MposStandIn(PAN, TRACK, ATR, ByteUtils.hexString2ByteArray("133457799BBCDFF1"));
        Thread device = new Thread(() -> {
            try {
                mpos.serve(mposIn, fromMpos);
            } catch (Exception closed) {
            }
        });
        device.setDaemon(true);
        device.start();
        DatahubInit.getInstance().connect(hostIn, toMpos);
        ConnSession.getInstance().setConnectMachine(null);
        ConnSession.getInstance().setPbocType(0);

        api = new CardAPI_Extend();
        api.setCallback((CallBackCardInterface_Extend) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CallBackCardInterface_Extend.class}, (proxy, method, args) -> {
                    replies.add(new Object[] {method.getName(), args[0]});
                    return null;
                }));
    }

    @After
    public void close() throws Exception {
        toMpos.close();
        fromMpos.close();
    }

    /** The next reply of the given kind, passing over the others. */
    private Object reply(String kind) throws InterruptedException {
        while (true) {
            Object[] r = replies.poll(5, TimeUnit.SECONDS);
            assertNotNull("no " + kind, r);
            if (r[0].equals(kind)) {
                return r[1];
            }
        }
    }

    private static byte[] tlv(Object attribute) {
        return ((PbocAttribute) attribute).getTlv();
    }

    @Test
    public void readsTheCardRunsEmvOnThePhoneAndMacs() throws Exception {
        ConnSession.getInstance().setConnectMachine(Event.ConnectMachine.K100);

        api.requestCheckCard(0x02, 60, 6, 4);
        assertEquals("\u0002622588******7890", new String((byte[]) reply("onReceiveCheckCard"), StandardCharsets.US_ASCII));

        api.requestPowerOnIcc(0, 3, 5);
        assertArrayEquals(ATR, (byte[]) reply("onReceivePowerOnIcc"));

        byte[] select = ByteUtils.hexString2ByteArray("00A4040007A000000333010100");
        api.requestSendApdu(0, select, select.length);
        assertEquals("6F098407A00000033301019000", ByteUtils.byteArray2HexString((byte[]) reply("onReceiveSendApdu")));

        // The phone's kernel reads the card through the mPOS: the IC track, then a SELECT.
        api.requestPbocStartOption(new StartPbocOptionAttribute(TERMINAL_TLV, false, ""));
        String card = ByteUtils.byteArray2HexString(tlv(reply("onReceivePbocStartOption")));
        assertEquals("9F0206000000000000" + "57" + "18" + ByteUtils.byteArray2HexString(TRACK)
                + "6F10840E" + ByteUtils.byteArray2HexString("2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII)), card);

        byte[] issuer = ByteUtils.hexString2ByteArray("8A023030910A0102030405060708090A");
        api.requestPbocSecondAuthorize(issuer);
        assertArrayEquals(issuer, tlv(reply("onReceivePbocSecondAuthorize")));

        api.requestPbocEndOption(0);
        assertArrayEquals(new byte[] {0x00}, (byte[]) reply("onReceivePbocEndOption"));

        api.requestCalculationMAC(0, 0, 0, ByteUtils.hexString2ByteArray("0123456789ABCDEF"));
        assertEquals("85E813540F0AB405", ByteUtils.byteArray2HexString((byte[]) reply("onReceiveCalculationMAC")));
    }

    @Test
    public void emvGoesToTheMposForOtherModelsAndAnUnknownReplyIsAnError() throws Exception {
        api.requestPbocStartOption(new StartPbocOptionAttribute(TERMINAL_TLV, false, ""));
        assertArrayEquals(new byte[] {0x00}, tlv(reply("onReceivePbocStartOption")));

        EventBus.getDefault().post(new ResponseData(new byte[] {0x7F, 0x01}, new byte[0]));
        assertArrayEquals(new byte[] {0x7F, 0x01}, (byte[]) reply("onReceiveError"));
    }
}
