/*
 * Runs LandiReader's app-level jobs end to end against the reader from LandiReaderLink. The jobs
 * are connecting over SPP and the audio jack, loading master, track, PIN and MAC keys, reading
 * swiped, tapped and chip cards, keeping terminal parameters, encrypting a PIN and computing a
 * MAC, EMV second issuance, and firmware update. The listener proxies from Listeners feed one
 * queue, and each l.next names the callback expected next and returns its arguments, so the tests
 * also fix the order of callbacks. Encrypted results are checked by decrypting them with tdes
 * under the test's keys, not by comparing ciphertext.
 */
package com.landicorp.android.mpos.newReader;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landicorp.android.mpos.newReader.PublicInterface.ConnectDeviceListener;
import com.landicorp.android.mpos.newReader.PublicInterface.KeyType;
import com.landicorp.android.mpos.newReader.PublicInterface.ReadCardListener;
import com.landicorp.liu.comm.api.BluetoothManagerTest;
import com.landicorp.mpos.readerBase.BasicReaderListeners.CardType;
import com.landicorp.mpos.readerBase.LandiReaderLink;
import com.landicorp.mpos.readerBase.Listeners;
import com.landicorp.mpos.readerBase.basicCommand.TlvUtils;
import com.landicorp.stub.LandiAudioJackReader;
import com.landicorp.stub.LandiCardReader;
import com.landicorp.stub.LandiCardReader.Card;
import com.landicorp.stub.LandiFirmwareLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.crypto.Cipher;

/** LandiAbstractReader's jobs, as an app runs them on LandiReader, against the stand-in reader over classic Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class LandiReaderAppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * All listener proxies come from this one Listeners, so callbacks from every job land in one
     * sequence for l.next.
     */
    private final Listeners l = new Listeners();
    /**
     * The default device function. keepsTheTerminalParamsAndEncryptsPinAndMac wraps it, and
     * updatesTheFirmwareWithProgress puts a loader in front of it.
     */
    private final LandiCardReader reader = LandiReaderLink.newReader();
    private LandiReader app;

    /**
     * app stays null until this runs, so every test calls it first. It returns only after
     * connectSuccess has arrived.
     */
    private void connect(Function<byte[], byte[]> device) throws Exception {
        LandiReaderLink.attachSpp(context, device);
        app = new LandiReader(context);
        app.connectDeviceWithBluetooth(MAC, l.of(ConnectDeviceListener.class));
        l.next("connectSuccess");
    }

    /** loadKey takes the key's cipher and its check value apart. */
    private boolean load(KeyType type, byte[] kek, byte[] key) {
        // cipherKey gives 20 bytes: the first 16 are the encrypted key and the last 4 are the
        // check value that loadKey compares.
        byte[] cipher = cipherKey(kek, key);
        return app.loadKey(type, Arrays.copyOf(cipher, 16), Arrays.copyOfRange(cipher, 16, 20));
    }

    @Test
    public void connectsByBluetoothAndAudioAndDisconnects() throws Exception {
        connect(reader);
        MposDeviceInfo info = app.getDeviceInfo();
        assertEquals(KSN, info.getCSN());
        assertEquals(85, info.getBatteryPercent());
        assertTrue(app.isConnect());
        app.closeDevice();
        assertFalse(app.isConnect());

        // The same reader is plugged into the jack, and the same LandiReader object connects again
        // after closeDevice.
        LandiAudioJackReader.getInstance().plugIn(reader);
        app.connectDeviceWithAudio(l.of(ConnectDeviceListener.class));
        l.next("connectSuccess");
        assertTrue(app.isConnect());
        app.closeDevice();

        // No reader answers at this address (and the phone isn't paired with it).
        new LandiReader(context).connectDeviceWithBluetooth("00:11:22:33:44:66", l.of(ConnectDeviceListener.class));
        // The failure callback carries a single null argument.
        assertArrayEquals(new Object[]{null}, l.next("connectFailed"));
    }

    @Test
    public void loadsKeysAndReadsASwipedAndATappedCardWithPin() throws Exception {
        connect(reader);
        assertTrue(load(KeyType.MASTER_KEY, TRANSPORT_KEY, MASTER_KEY));
        assertTrue(load(KeyType.TDK_KEY, MASTER_KEY, TRACK_KEY));
        // A PIN key wrapped under the transport key instead of the master key gives a check value
        // that does not match. The next line loads it correctly, so later PIN blocks use the right
        // key.
        assertFalse("a key under another master key fails its check", load(KeyType.PIN_KEY, TRANSPORT_KEY, PIN_KEY));
        assertTrue(load(KeyType.PIN_KEY, MASTER_KEY, PIN_KEY));

        reader.present(new Card(CardType.MAGNETIC_CARD, PAN, "2512").pin("123456"));
        // The amount 1000 is what comes back as 9F02 000000001000 in field 55 of the tapped card.
        // The 12, like the 60 used later, sets the wait for the card.
        app.readCard(1000, 12, "000000000000", true, true, l.of(ReadCardListener.class));
        l.next("notifyInputPin");
        MposCardInfo card = (MposCardInfo) l.next("readCardSuccess")[0];
        assertEquals(CardType.MAGNETIC_CARD, card.getCardType());
        assertEquals(PAN, card.getAccount());
        // Track 2 decrypts to the PAN, the D separator, the expiry 2512 and service code 201.
        assertTrue(new String(tdes(Cipher.DECRYPT_MODE, TRACK_KEY, hexStr2Bytes(card.getTrack2Data()))).startsWith(PAN + "D2512201"));
        assertEquals("2512", card.getCardExpDate());
        // The clear PIN block depends only on the PIN and the PAN, so all three PIN checks in this
        // class expect the same 16 hex digits.
        assertEquals("06122662A9876FED", byte2HexStr(tdes(Cipher.DECRYPT_MODE, PIN_KEY, card.getEncrypPin())));
        assertEquals(TUSN, card.getTusn());

        // The AID is added before the contactless read, which goes through EMV and returns field
        // 55.
        assertTrue(app.addAid(AID));
        reader.present(new Card(CardType.RF_CARD, PAN, "2512").pin("123456"));
        // a one-minute wait for the card
        app.readCard(1000, 60, "000000000000", true, true, l.of(ReadCardListener.class));
        l.next("notifyInputPin");
        MposCardInfo tapped = (MposCardInfo) l.next("readCardSuccess")[0];
        assertEquals(CardType.RF_CARD, tapped.getCardType());
        assertEquals(PAN, tapped.getAccount());
        assertTrue(new String(tdes(Cipher.DECRYPT_MODE, TRACK_KEY, hexStr2Bytes(tapped.getTrack2Data()))).startsWith(PAN + "D2512201"));
        assertEquals("01", tapped.getIcCardSeqNumber());
        assertEquals("000000001000", byte2HexStr(TlvUtils.getBytes(TlvUtils.parseTLV(tapped.getIcTag55Data()), "9F02")));
        assertEquals("06122662A9876FED", byte2HexStr(tdes(Cipher.DECRYPT_MODE, PIN_KEY, tapped.getEncrypPin())));
        app.closeDevice();
    }

    @Test
    public void keepsTheTerminalParamsAndEncryptsPinAndMac() throws Exception {
        AtomicBoolean refusePin = new AtomicBoolean();
        // Once refusePin is set, requests starting E3 03 get 8E 10; every other request still goes
        // to reader.
        connect(req -> refusePin.get() && req[0] == (byte) 0xE3 && req[1] == 0x03
                ? new byte[]{(byte) 0x8E, 0x10} : reader.apply(req));
        TerminalBaseParam param = new TerminalBaseParam();
        param.setBathcNO("000001");
        param.setSerialNO("000123");
        param.setMerchantName("SHOP");
        param.setMerchantNO("123456789012345");
        param.setTerminalNO("12345678");
        param.setCustomParam("TAXI");
        assertTrue(app.setTerminalBaseParam(param));
        // Read back from the reader, so the check covers both setTerminalBaseParam and
        // getTerminalBaseParam.
        TerminalBaseParam kept = app.getTerminalBaseParam();
        assertEquals("000123", kept.getSerialNO());
        assertEquals("SHOP", kept.getMerchantName());
        assertEquals("12345678", kept.getTerminalNO());
        assertEquals("TAXI", kept.getCustomParam());

        assertTrue(load(KeyType.MASTER_KEY, TRANSPORT_KEY, MASTER_KEY));
        assertTrue(load(KeyType.PIN_KEY, MASTER_KEY, PIN_KEY));
        assertTrue(load(KeyType.MAC_KEY, MASTER_KEY, MAC_KEY));
        // encClearPin returns the block as hex, which is turned back into bytes before decrypting.
        assertEquals("06122662A9876FED", byte2HexStr(tdes(Cipher.DECRYPT_MODE, PIN_KEY, hexStr2Bytes(app.encClearPin("123456", PAN)))));
        refusePin.set(true);
        // The refusal must give null, not the block from the call before.
        assertNull("a refused PIN gives no block, not the previous one", app.encClearPin("654321", PAN));
        // For a single 8-byte block of zeros, the MAC equals that block encrypted once under the
        // MAC key.
        assertArrayEquals(tdes(Cipher.ENCRYPT_MODE, MAC_KEY, new byte[8]), app.calMac(new byte[8]));
        app.closeDevice();
    }

    @Test
    public void readsAChipCardThroughEmvAndCompletesTheSecondIssuance() throws Exception {
        connect(reader);
        assertTrue(app.addAid(AID));
        reader.present(new Card(CardType.IC_CARD, PAN, "2512"));
        app.readCard(1000, 12, "000000000000", false, false, l.of(ReadCardListener.class));
        l.next("notifyInsertCard");
        MposCardInfo card = (MposCardInfo) l.next("readCardSuccess")[0];
        assertEquals(CardType.IC_CARD, card.getCardType());
        // The chip card's track 2 comes back in clear, padded with zeros after the service code.
        assertEquals(PAN + "D251220100000000", card.getTrack2Data());
        assertEquals("01", card.getIcCardSeqNumber());
        assertEquals("000000001000", byte2HexStr(TlvUtils.getBytes(TlvUtils.parseTLV(card.getIcTag55Data()), "9F02")));
        // PIN entry was switched off in readCard, so the card carries no PIN block.
        assertNull(card.getEncrypPin());

        // A short response code with no issuer data ends in emvSecondIssuanceFail with a null
        // argument.
        app.emvSecondIssuance("0", null);
        assertArrayEquals(new Object[]{null}, l.next("emvSecondIssuanceFail"));
        app.emvSecondIssuance("00", "910A1122334455667788303071119F1804000000018607841E000000000000");
        MposCardInfo done = (MposCardInfo) l.next("emvSecondIssuanceSuccess")[0];
        // The second issuance passes the issuer data to the card, and the result's field 55
        // carries DF31.
        assertEquals("2000000000", byte2HexStr(TlvUtils.getBytes(TlvUtils.parseTLV(done.getIcTag55Data()), "DF31")));
        app.closeDevice();
    }

    @Test
    public void updatesTheFirmwareWithProgress() throws Exception {
        // The loader sits in front of reader, taking the firmware download commands and passing
        // the rest on.
        LandiFirmwareLoader loader = new LandiFirmwareLoader(reader);
        connect(loader);
        byte[] image = new byte[300];
        Arrays.fill(image, (byte) 0x5A);
        app.updateFirmware(BluetoothManagerTest.firmwareFile(image).getPath(), l.of(PublicInterface.UpdateFirmwareListener.class));
        // The 300-byte image is reported at 50 and then 100 percent before success.
        assertArrayEquals(new Object[]{50}, l.next("onUpdateFirmwarePercent"));
        assertArrayEquals(new Object[]{100}, l.next("onUpdateFirmwarePercent"));
        l.next("onUpdateFirmwareSuccess");
        assertArrayEquals(image, loader.installed());

        app.updateFirmwareRetErrCode("/sdcard/none.uns", l.of(PublicInterface.UpdateFirmwareWithErrorCodeListener.class));
        // A path that does not exist fails with the code and its name, not an exception.
        assertArrayEquals(new Object[]{0xFB04, "FILE_PATH_WRONG"}, l.next("onUpdateFirmwareFailed"));
        app.closeDevice();
    }
}
