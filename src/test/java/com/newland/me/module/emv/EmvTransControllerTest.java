/*
 * Runs EMV transactions on a chip card held by an ME11Reader through two controllers: the one from
 * ME11EmvModule, after the ME11 external module has opened the IC reader, and the default
 * EmvModule controller, after the standard card reader has opened. Each test keeps one controller
 * for several transactions in turn, and each transaction must reach onRequestOnline before the
 * issuer's answer is given. The Listener turns every callback into a string on a blocking queue,
 * which next() takes in call order. It also keeps the last online EmvTransInfo so the card data
 * and tag 9F02 can be read.
 */
package com.newland.me.module.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;

import com.newland.me.ME11Reader;
import com.newland.mtype.DeviceType;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.EmvTransferException;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.external.me11.ME11External;
import com.newland.mtype.util.ISOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EmvTransControllerTest {
    /**
     * Track 2 text with '=' between its fields; the tests expect the part before '=' as the card
     * number in onRequestOnline.
     */
    private static final String TRACK2 = "6222021234567890123=25122201234567";
    private static final byte[] KSN = ISOUtils.hex2byte("FFFF9876543210E00001");
    private static final byte[] KEY = ISOUtils.hex2byte("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] KEYS = ISOUtils.hex2byte("112233445566");

    /**
     * Every callback adds exactly one string, so reading with next() checks both which callbacks
     * came and in what order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * JUnit builds a new instance for each test method, so the queue and the stored info start
     * empty in each test.
     */
    private final Listener listener = new Listener();

    @Test
    public void theMe11FlowGoesOnlineTakesTheIssuersAnswerAndIsCancelled() throws Exception {
        ME11Reader reader = new ME11Reader(DeviceType.ME11, "N1", KSN, KEY);
        reader.insert(TRACK2);
        ((ME11External) reader.getExModule("ME11_EXTERNAL")).openCardReader(new ModuleType[] { ModuleType.COMMON_ICCARD },
                30, TimeUnit.SECONDS, new SwiperReadModel[] { SwiperReadModel.READ_SECOND_TRACK }, (byte) 100,
                "BY_JIFUBAO_MODEL", new WorkingKey(4), null, null, null);
        EmvTransController controller = ((ME11EmvModule) reader.getStandardModule(ModuleType.COMMON_ME11EMV))
                .getEmvTransController(listener);

        // Amount 12.00 with no cashback; the call returns, and the card's request to go online
        // arrives as a callback.
        controller.startEmv(new BigDecimal("12.00"), BigDecimal.ZERO, true);
        assertEquals("onRequestOnline 6222021234567890123 251231", next());
        // the reader's chip block starts with the PAN
        assertEquals("6222021234567890123F", ISOUtils.hexString(Arrays.copyOf(listener.info.getEncrypt_data(), 10)));
        // Response code "00" in the issuer answer lets the flow finish with success true.
        controller.secondIssuanceMe11(issuerAnswer("00"));
        assertEquals("onEmvFinished true", next());

        // an amount above the int range reaches the card as it is
        controller.startEmv(new BigDecimal("30000000.00"), BigDecimal.ZERO, true);
        assertEquals("onRequestOnline 6222021234567890123 251231", next());
        // 30000000.00 is 3,000,000,000 minor units, above Integer.MAX_VALUE (2,147,483,647), and
        // tag 9F02 carries it as the 12 digits 003000000000.
        assertEquals("003000000000", ISOUtils.hexString(listener.info.getValue(0x9F02)));
        controller.secondIssuanceMe11(issuerAnswer("00"));
        assertEquals("onEmvFinished true", next());

        controller.startEmv(new BigDecimal("12.00"), BigDecimal.ZERO, true);
        assertEquals("onRequestOnline 6222021234567890123 251231", next());
        // After cancelEmv this controller does not throw on the issuer answer; it reports onError
        // with a ProcessEmvStepException.
        controller.cancelEmv();
        controller.secondIssuanceMe11(issuerAnswer("00"));
        assertEquals("onError ProcessEmvStepException", next());

        // The swiped card replaces the inserted one and only the swiper module is opened, so
        // startEmv must throw EmvTransferException.
        reader.swipe(TRACK2, null);
        ((ME11External) reader.getExModule("ME11_EXTERNAL")).openCardReader(new ModuleType[] { ModuleType.COMMON_SWIPER },
                30, TimeUnit.SECONDS, new SwiperReadModel[] { SwiperReadModel.READ_SECOND_TRACK }, (byte) 100,
                "BY_JIFUBAO_MODEL", new WorkingKey(4), null, null, null);
        try {
            controller.startEmv(new BigDecimal("12.00"), BigDecimal.ZERO, true);
            fail("a magnetic card started an EMV flow");
        } catch (EmvTransferException expected) {
        }
    }

    @Test
    public void theDefaultControllerGoesOnlineIsDeclinedAndIsCancelled() throws Exception {
        // Same reader on the ME30 device type, opened through the standard card reader with a
        // listener that ignores events and has no UI handler.
        ME11Reader reader = new ME11Reader(DeviceType.ME30, "N1", KSN, KEY);
        reader.insert(TRACK2);
        ((CardReader) reader.getStandardModule(ModuleType.COMMON_CARDREADER)).openCardReader(
                new OpenCardType[] { OpenCardType.ICCARD }, 30, TimeUnit.SECONDS, "", null,
                new DeviceEventListener<OpenCardReaderEvent>() {
                    @Override
                    public void onEvent(OpenCardReaderEvent event, Handler handler) {
                    }

                    @Override
                    public Handler getUIHandler() {
                        return null;
                    }
                });
        // The cast gives the four-argument startEmv that takes KEYS and a secondIssuance that
        // returns the transaction info.
        AbstractEmvController controller = (AbstractEmvController) ((EmvModule) reader
                .getStandardModule(ModuleType.COMMON_EMV)).getEmvTransController(listener);

        controller.startEmv(new BigDecimal("12.00"), new BigDecimal("1.00"), true, KEYS);
        assertEquals("onRequestOnline 6222021234567890123 251231", next());
        // 12.00 becomes 1200 minor units, padded to 000000001200; the 1.00 cashback does not
        // change tag 9F02.
        assertEquals("000000001200", ISOUtils.hexString(listener.info.getValue(0x9F02)));
        // Response code "05" declines: the returned info has execute result 2 and the listener
        // hears onEmvFinished false.
        EmvTransInfo declined = controller.secondIssuance(issuerAnswer("05"));
        assertEquals(2, (int) declined.getExecuteRslt());
        assertEquals("onEmvFinished false", next());

        // A null cashback amount is accepted like zero.
        controller.startEmv(new BigDecimal("12.00"), null, true, KEYS);
        assertEquals("onRequestOnline 6222021234567890123 251231", next());
        // Unlike the ME11 controller, this one throws on the issuer answer after a cancel, with a
        // message naming the FINISHED state.
        controller.cancelEmv();
        try {
            controller.secondIssuance(issuerAnswer("00"));
            fail("a cancelled transaction took the issuer's answer");
        } catch (EmvTransferException expected) {
            assertTrue(expected.getMessage().contains("FINISHED"));
        }

        // an amount above the int range reaches the card as it is
        controller.startEmv(new BigDecimal("30000000.00"), null, true, KEYS);
        assertEquals("onRequestOnline 6222021234567890123 251231", next());
        assertEquals("003000000000", ISOUtils.hexString(listener.info.getValue(0x9F02)));
    }

    /** Tag 91: an ARPC and the response code. */
    private static SecondIssuanceRequest issuerAnswer(String responseCode) {
        // Eight zero bytes followed by the code's characters, so "00" gives a 10-byte value.
        SecondIssuanceRequest request = new SecondIssuanceRequest();
        request.setIssuerAuthenticationData(ISOUtils.concat(new byte[8], responseCode.getBytes()));
        return request;
    }

    private String next() throws InterruptedException {
        // Gives null after 5 s without an event, so a missing callback fails the assertEquals
        // instead of hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    private class Listener implements EmvControllerListener {
        /**
         * Volatile because the callback thread sets it and the test thread reads it.
         */
        volatile EmvTransInfo info;

        /**
         * Callbacks that no test expects still go into the queue, so a stray one makes the next
         * assertion fail.
         */
        @Override
        public void onRequestSelectApplication(EmvTransController controller, EmvTransInfo info) {
            events.add("onRequestSelectApplication");
        }

        @Override
        public void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo info) {
            events.add("onRequestTransferConfirm");
        }

        @Override
        public void onRequestPinEntry(EmvTransController controller, EmvTransInfo info) {
            events.add("onRequestPinEntry");
        }

        @Override
        public void onRequestOnline(EmvTransController controller, EmvTransInfo info) {
            this.info = info;
            events.add("onRequestOnline " + info.getCardNo() + " " + info.getCardExpirationDate());
        }

        @Override
        public void onEmvFinished(boolean success, EmvTransInfo info) {
            events.add("onEmvFinished " + success);
        }

        @Override
        public void onFallback(EmvTransInfo info) {
            events.add("onFallback");
        }

        @Override
        public void onError(EmvTransController controller, Exception e) {
            // Only the simple class name is kept, which is all that the assertions compare.
            events.add("onError " + e.getClass().getSimpleName());
        }
    }
}
