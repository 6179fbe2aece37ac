/*
 * Tests the controller's trade flow with cards presented by SecureModuleCard: setUp fixes the
 * terminal serial and stores MODULE_KEY at index 02 05, trade returns at once, and the outcome
 * arrives through the Ui listener, which the test awaits. Swiped and chip cards must complete with
 * the PAN, the serial as KSN and enciphered data that decipher opens by redoing the module's key
 * diversification; a refused PIN, bad arguments and reset end in errors. Serial, TUSN and printer
 * calls are checked as well.
 */
package com.dalvetec.mposlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dalvetec.standin.SecureModuleCard;
import com.rennemex.jfpalpay.pos.interactive.UIStateListener;
import com.test.printertestdemo.WoyouPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class DalvetecControllerTest {

    /**
     * Set as both the gsm.serial1 property and the Build serial; the tests expect it back as KSN,
     * SN and plain TUSN.
     */
    private static final String SERIAL = "DV0012345678";
    /** The terminal's key at index 02 05, which the session keys are diversified with. */
    private static final String MODULE_KEY = "0123456789ABCDEFFEDCBA9876543210";
    /**
     * Passed to every trade; decipher puts its three bytes, 12 34 56, into the key seed.
     */
    private static final String RANDOM = "123456";
    /**
     * The card's records as tag-length-value hex: the trade's PAN, 6225881234567893, is the value
     * under 5A, and the value under 57 reappears in the deciphered track.
     */
    private static final String CHIP = "4F08A000000333010101"
            + "57116225881234567893D2512201000000000F" + "5A086225881234567893" + "5F340101" + "82027C00"
            + "9F26081122334455667788" + "9F270180" + "9F100707010103A00000" + "9F36020001";

    private DalvetecController controller;
    private final Ui ui = new Ui();

    @Before
    public void setUp() {
        ShadowSystemProperties.override("gsm.serial1", SERIAL);
        ShadowBuild.setSerial(SERIAL);
        controller = DalvetecController.getInstance(RuntimeEnvironment.getApplication());
        byte[] key = Utils.hexDecode(MODULE_KEY);
        // saveKey must return 0 for the key to count as stored.
        assertEquals(0, PublicInformation.tp.saveKey(new byte[]{0x02, 0x05}, (byte) 0, key, key.length));
        // Removes any card an earlier test presented, so each test starts with none.
        SecureModuleCard.remove();
    }

    @Test
    public void tradeOnASwipedCardCompletesWithThePanAndTheEncipheredTrack() throws Exception {
        SecureModuleCard.swipe("6222021234567890=25122011234567890");

        String[] outcome = trade("100");

        assertEquals("complete", outcome[0]);
        assertEquals("6222021234567890", outcome[1]);
        assertEquals(SERIAL, outcome[2]);
        // The '=' of the track becomes D and F digits pad it to 48, three 8-byte blocks for triple
        // DES.
        assertEquals("6222021234567890D25122011234567890FFFFFFFFFFFFFF", decipher(outcome[3], outcome[4]));
        assertEquals("Mag Card", ui.cardType);
    }

    @Test
    public void tradeOnASwipedTrackTwoEndingAtTheExpiryStillCompletes() throws Exception {
        // A track that ends right after the four expiry digits.
        SecureModuleCard.swipe("6222021234567890=2512");

        String[] outcome = trade("100");

        assertEquals("complete", outcome[0]);
        assertEquals("6222021234567890", outcome[1]);
    }

    @Test
    public void tradeOnAChipCardRunsTheL2ProcessAndCompletesWithFieldFiftyFive() throws Exception {
        SecureModuleCard.insert(Utils.hexDecode(CHIP), "111111");

        String[] outcome = trade("123");

        assertEquals("complete", outcome[0]);
        assertEquals("6225881234567893", outcome[1]);
        // The tag 57 value, 34 digits ending in F, padded with F to 48.
        assertEquals("6225881234567893D2512201000000000FFFFFFFFFFFFFFF", decipher(outcome[3], outcome[4]));
        String icData = outcome[5];
        // The last 8 hex digits are the random the IC data was enciphered under; the rest is the
        // cipher.
        String terminalData = decipher(icData.substring(0, icData.length() - 8), icData.substring(icData.length() - 8));
        // The plain text opens with a two-byte hex length of field 55, so a length of 0x0050 would
        // take the next 160 digits.
        int length = Integer.parseInt(terminalData.substring(0, 4), 16);
        String f55 = terminalData.substring(4, 4 + 2 * length);
        assertEquals(CardInformation.ICDATA, f55);
        // Field 55 must hold the amount "123" under 9F02 as six BCD bytes, 000000000123, and the
        // card's AID again under 84.
        assertTrue(f55, f55.contains("9F0206000000000123"));
        assertTrue(f55, f55.contains("9F3403010002"));
        assertTrue(f55, f55.contains("8408A000000333010101"));
        assertTrue(f55, f55.contains("9F1A020156"));
        assertEquals(controller.getPrintTag(), outcome[6]);
        // The print tag opens with the card's own 5F34 and 9F26 records, unchanged.
        assertTrue(outcome[6], outcome[6].startsWith("5F3401019F26081122334455667788"));
        assertEquals("IC Card", ui.cardType);
    }

    @Test
    public void tradeOnAChipCardWithASevenByteAidGivesItsLengthInFieldFiftyFive() throws Exception {
        // Swaps the 8-byte AID for a 7-byte one, so both 84 and 4F must carry a length of 07.
        SecureModuleCard.insert(Utils.hexDecode(CHIP.replace("4F08A000000333010101", "4F07A0000000031010")), "111111");

        String[] outcome = trade("123");

        assertEquals("complete", outcome[0]);
        String f55 = CardInformation.ICDATA;
        assertTrue(f55, f55.contains("8407A0000000031010"));
        assertTrue(f55, f55.contains("4F07A0000000031010"));
    }

    @Test
    public void aChipCardThatRefusesThePinIsNotTakenOnline() throws Exception {
        SecureModuleCard.insert(Utils.hexDecode(CHIP), "222222");

        String[] outcome = trade("123");

        // With "222222" in place of "111111" the trade ends in error 1002 rather than completing.
        assertEquals("error", outcome[0]);
        assertEquals("1002", outcome[1]);
    }

    @Test
    public void tradeRefusesAnEmptyAmountAMissingRandomAndAMissingListener() {
        // Bad arguments are refused at once with a message; a trade that starts returns an empty
        // string instead.
        assertEquals("Error, amout is empty", controller.trade("", RANDOM, 5, ui));
        assertEquals("Error, random is null", controller.trade("100", null, 5, ui));
        assertEquals("Error, UIStateListener is null", controller.trade("100", RANDOM, 5, null));
    }

    @Test
    public void resetStopsACardCheckAndFindsTheModuleFirmware() throws Exception {
        // No card is presented and the wait is 30 rather than 5, so the card check is still
        // running when reset comes.
        assertEquals("", controller.trade("100", RANDOM, 30, ui));
        awaitCardCheck();

        long start = System.nanoTime();
        controller.reset();
        long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

        ui.await();
        // reset ends the waiting trade with error 1001.
        assertEquals("error", ui.outcome[0]);
        assertEquals("1001", ui.outcome[1]);
        // one round of two seconds: the firmware named "Dalvetec" on the first query
        assertTrue("reset took " + millis + " ms", millis < 4000);
    }

    @Test
    public void serialAndTusnComeFromTheTerminal() throws Exception {
        assertEquals(SERIAL, controller.getSN());
        assertEquals(SERIAL, controller.getTUSNPlaintext());
        // The TUSN cipher text is the SHA-256 of the random given, here "654321", followed by the
        // serial, in hex.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("654321" + SERIAL).getBytes(StandardCharsets.US_ASCII));
        assertEquals(Utils.byte2HexStr(digest), controller.getTUSNCiphertext("654321"));
    }

    @Test
    public void printsTextLinesAndAScaledImage() {
        List<String> paper = WoyouPrinter.getInstance().paper;
        paper.clear();

        controller.printText("TOTAL 1.00", 1);
        controller.printLine(2);
        assertThrows(Exception.class, () -> controller.printLine(31));
        controller.printImg(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));

        // Alignment 1 puts 11 spaces before the 10 characters, and printLine(2) gave two empty
        // lines; printLine(31) added none before throwing.
        assertEquals(List.of("           TOTAL 1.00", "", ""), paper);
        List<Bitmap> images = WoyouPrinter.getInstance().images;
        Bitmap printed = images.get(images.size() - 1);
        // The 100 by 50 bitmap reaches the printer as 360 by 200.
        assertEquals(360, printed.getWidth());
        assertEquals(200, printed.getHeight());
        assertTrue(controller.checkPaper());
    }

    /**
     * Waits until the card check waits in the module: its thread clears the abort flag as it
     * starts, so an abort must come after that.
     */
    private static void awaitCardCheck() throws InterruptedException {
        // Up to 1000 polls 10 ms apart, about ten seconds, before failing.
        for (int i = 0; i < 1000; i++) {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().equals("com.dalvetec.module.TransactionProcess")
                            && frame.getMethodName().equals("checkAllCard")) {
                        return;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no card check");
    }

    /** Starts a trade on the card presented and waits for its outcome. */
    private String[] trade(String amount) throws InterruptedException {
        // An empty string means the trade started; ui then receives the outcome.
        assertEquals("", controller.trade(amount, RANDOM, 5, ui));
        ui.await();
        return ui.outcome;
    }

    /** Deciphers hex under the session key that the module diversifies from the hex random. */
    private static String decipher(String cipherHex, String randomHex) throws Exception {
        byte[] seed = new byte[16];
        // randomHex must give at least 4 bytes; with "AABBCCDD" the seed is AABBCCDD FF 123456 and
        // then the complement 55443322 00 EDCBA9.
        System.arraycopy(Utils.hexDecode(randomHex), 0, seed, 0, 4);
        seed[4] = (byte) 0xFF;
        System.arraycopy(Utils.hexDecode(RANDOM), 0, seed, 5, 3);
        for (int i = 0; i < 8; i++) {
            seed[8 + i] = (byte) ~seed[i];
        }
        // MODULE_KEY plus its first 16 digits is the 24-byte K1 K2 K1 form that DESede takes.
        byte[] half = des3(Cipher.ENCRYPT_MODE, Utils.hexDecode(MODULE_KEY + MODULE_KEY.substring(0, 16)), seed);
        // The 16-byte result becomes a 24-byte K1 K2 K1 key by repeating its first 8 bytes.
        byte[] key = new byte[24];
        System.arraycopy(half, 0, key, 0, 16);
        System.arraycopy(half, 0, key, 16, 8);
        return Utils.byte2HexStr(des3(Cipher.DECRYPT_MODE, key, Utils.hexDecode(cipherHex)));
    }

    private static byte[] des3(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "DESede"));
        return cipher.doFinal(data);
    }

    /** The app's UI: keeps the card type shown and the trade's outcome. */
    private static class Ui implements UIStateListener {
        /**
         * Released by the first error or complete; await fails the test after 10 seconds without
         * one.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        volatile String cardType;
        /**
         * The first element names the callback, "error" or "complete", and the rest are its
         * arguments in order, as the tests index them.
         */
        volatile String[] outcome;

        void await() throws InterruptedException {
            assertTrue("no outcome", done.await(10, TimeUnit.SECONDS));
        }

        @Override
        public void updateUIForWaitSwipeCard() {
        }

        @Override
        public void updateUIForSCType(String type) {
            cardType = type;
        }

        @Override
        public void error(String code, String message) {
            outcome = new String[]{"error", code, message};
            done.countDown();
        }

        @Override
        public void complete(String pan, String ksn, String trackCipher, String trackRandom, String icDataCipher, String printTag) {
            outcome = new String[]{"complete", pan, ksn, trackCipher, trackRandom, icDataCipher, printTag};
            done.countDown();
        }
    }
}
