/*
 * Runs the reader's jobs end to end through two entry points: the mpos singleton and a
 * BasicReader. Most tests use BLE, and others use classic Bluetooth or the audio jack. open joins
 * the shared reader object to a link, opens it through mpos and waits for openSucc; both mpos and
 * basic then send commands over that one link. Each call gets a listener from l.of, and
 * l.next(name) waits for that listener call and returns its arguments, while l.error expects a
 * failure with the given code and text. Tests set the reader's state first, with present, sign,
 * keyIn or plugIn, and read what it shows or prints afterwards with screen, paper or installed.
 */
package com.landicorp.mpos.reader;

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
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.landicorp.liu.comm.api.BluetoothManagerTest;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.liu.comm.api.SppLink;
import com.landicorp.mpos.commonClass.EncryptPinData;
import com.landicorp.mpos.commonClass.M1CardAuthModel;
import com.landicorp.mpos.commonClass.MPosDeviceInfo;
import com.landicorp.mpos.commonClass.MPosEMVCompleteResult;
import com.landicorp.mpos.commonClass.MPosEMVContinueTradeResult;
import com.landicorp.mpos.commonClass.MPosEMVProcessResult;
import com.landicorp.mpos.commonClass.MPosEMVStartParameter;
import com.landicorp.mpos.commonClass.MPosInputPinDataIn;
import com.landicorp.mpos.commonClass.MPosSelectApplicationResult;
import com.landicorp.mpos.commonClass.MPosTusnInfo;
import com.landicorp.mpos.readerBase.BasicReader;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.mpos.readerBase.BasicReaderListeners.CardType;
import com.landicorp.mpos.readerBase.BasicReaderListeners.CryptType;
import com.landicorp.mpos.readerBase.BasicReaderListeners.DeviceElectricity;
import com.landicorp.mpos.readerBase.BasicReaderListeners.QpbocStartTrade;
import com.landicorp.mpos.readerBase.BasicReaderListeners.WaitCardType;
import com.landicorp.mpos.readerBase.CommandMachine;
import com.landicorp.mpos.readerBase.LandiReaderLink;
import com.landicorp.mpos.readerBase.Listeners;
import com.landicorp.mpos.readerBase.basicCommand.BERTLV;
import com.landicorp.mpos.readerBase.basicCommand.DOLType;
import com.landicorp.mpos.readerBase.basicCommand.MPocCalculateMacDataIn;
import com.landicorp.mpos.readerBase.basicCommand.MPosCardHolderValidResult;
import com.landicorp.mpos.readerBase.basicCommand.CardHolderValidationStep;
import com.landicorp.mpos.readerBase.basicCommand.MPosPBOCOnlineData;
import com.landicorp.mpos.readerBase.basicCommand.MPosPrintLine;
import com.landicorp.mpos.readerBase.basicCommand.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.readerBase.basicCommand.TlvUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.stub.LandiAudioJackReader;
import com.landicorp.stub.LandiCardReader;
import com.landicorp.stub.LandiCardReader.Card;
import com.landicorp.stub.LandiFirmwareLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.Cipher;

/** The Landi reader's jobs, from LandiMPos or BasicReader down to the stand-in reader over BLE. */
@RunWith(RobolectricTestRunner.class)
public class LandiReaderTest {
    /**
     * This is the card number given to every card presented below. The expected track data, PIN
     * block and EMV results are built from it.
     */
    public static final String PAN = "6222021234567890128";
    /**
     * The key constants are 16-byte double-length keys. The tests wrap them with cipherKey before
     * loading and use them with tdes to check what the reader returns.
     */
    public static final byte[] MASTER_KEY = hexStr2Bytes("0123456789ABCDEFFEDCBA9876543210");
    public static final byte[] PIN_KEY = hexStr2Bytes("1A2B3C4D5E6F70811A2B3C4D5E6F7081");
    public static final byte[] MAC_KEY = hexStr2Bytes("2468ACE013579BDF2468ACE013579BDF");
    public static final byte[] TRACK_KEY = hexStr2Bytes("0F1E2D3C4B5A69780F1E2D3C4B5A6978");
    public static final byte[] AID = hexStr2Bytes("9F0608A000000333010101");

    private final Context context = RuntimeEnvironment.getApplication();
    private final Listeners l = new Listeners();
    /**
     * One reader object serves each test. It is attached to whichever link the test opens and
     * keeps the card, screen and paper state that the tests check.
     */
    private final LandiCardReader reader = LandiReaderLink.newReader();
    private LandiMPos mpos;
    private BasicReader basic;

    /** Opens the reader over BLE through LandiMPos. */
    private void open() throws Exception {
        open(LandiReaderLink.attach(context, reader));
    }

    private void open(DeviceInfo info) throws Exception {
        // The second BasicReader below works on the link that mpos opens: its commands succeed
        // after this open, and it reports not connected once mpos closes.
        mpos = LandiMPos.getInstance(context);
        basic = new BasicReader(context);
        mpos.openDevice(info, l.of(BasicReaderListeners.OpenDeviceListener.class));
        // Commands are only sent after openSucc, so every test starts on a link that is already
        // open.
        l.next("openSucc");
    }

    private <T> T on(Class<T> listener) {
        return l.of(listener);
    }

    @Test
    public void openReadsDeviceInfoClockBatteryTusnAndCloses() throws Exception {
        open();
        // The second command waits in the machine until the first is answered.
        mpos.getDeviceInfo(on(BasicReaderListeners.GetDeviceInfoListener.class));
        mpos.setDateTime("20240102030405", on(BasicReaderListeners.SetDateTimeListener.class));
        MPosDeviceInfo info = (MPosDeviceInfo) l.next("onGetDeviceInfoSucc")[0];
        assertEquals(KSN, info.clientSN);
        assertEquals(TUSN, info.terminalSn);
        // The battery percentage is read as the text "85". The same level maps to HIGH_BATTERY in
        // the electricity query below.
        assertEquals("85", info.electPercent);
        l.next("onSetDateTimeSucc");
        mpos.getDateTime(on(BasicReaderListeners.GetDateTimeListener.class));
        // Only the digits up to the minutes are compared, because the reader clock keeps running
        // after it is set and the seconds may have moved on.
        assertTrue(((String) l.next("onGetDateTimeSucc")[0]).startsWith("202401020304"));
        basic.getDeviceElectricity(on(BasicReaderListeners.GetDeviceElectricityListener.class));
        assertEquals(DeviceElectricity.HIGH_BATTERY, l.next("onGetDeviceElectricitySucc")[0]);
        mpos.getTusnInfo("345678", on(BasicReaderListeners.GetTusnInfoListener.class));
        MPosTusnInfo tusn = (MPosTusnInfo) l.next("onGetTusnInfoSucc")[0];
        assertEquals(TUSN, tusn.getTusn());
        // The encrypted TUSN comes back as 16 hex characters, which is 8 bytes.
        assertEquals(16, tusn.getTusnEnc().length());

        mpos.closeDevice();
        assertFalse(basic.isConnected());
        // closeDevice also drops the singleton, so the next getInstance builds a new object.
        assertNotSame(mpos, LandiMPos.getInstance(context));
    }

    @Test
    public void opensReadsAndClosesOverClassicBluetooth() throws Exception {
        open(LandiReaderLink.attachSpp(context, reader));
        mpos.getDeviceInfo(on(BasicReaderListeners.GetDeviceInfoListener.class));
        assertEquals(KSN, ((MPosDeviceInfo) l.next("onGetDeviceInfoSucc")[0]).clientSN);
        mpos.closeDevice();
        assertFalse(basic.isConnected());
    }

    @Test
    public void withoutAReaderOpenFailsAndCommandsFail() throws Exception {
        // This resets the link with no reader attached, so every command below runs without a
        // connection.
        LandiReaderLink.reset(context);
        BasicReader reader = new BasicReader(context);
        reader.getDeviceInfo(on(BasicReaderListeners.GetDeviceInfoListener.class));
        // Without an open link, the command fails at the exchange step with -2.
        l.error(-2, "exchangeData failed");
        reader.updateFirmware("/sdcard/m35.bin", on(DownloadCallback.class));
        // The firmware download fails at once with -6 and never reads the file at that path.
        assertEquals(-6, l.next("onDownloadError")[0]);

        DeviceInfo info = new DeviceInfo();
        info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH_LOW_ENERGY);
        info.setIdentifier(MAC);
        LandiMPos.getInstance(context).openDevice(info, on(BasicReaderListeners.OpenDeviceListener.class));
        // The identifier is set but nothing answers at that BLE address, so the open reports
        // openFail.
        l.next("openFail");
    }

    @Test
    public void audioJackReaderOpensAnswersAndUnpluggedFails() throws Exception {
        LandiReaderLink.reset(context);
        LandiAudioJackReader.getInstance().plugIn(reader);
        DeviceInfo info = new DeviceInfo();
        // Only the channel is set. The audio jack needs no identifier.
        info.setDevChannel(DeviceCommunicationChannel.AUDIOJACK);
        mpos = LandiMPos.getInstance(context);
        mpos.openDevice(info, on(BasicReaderListeners.OpenDeviceListener.class));
        l.next("openSucc");
        mpos.getDeviceInfo(on(BasicReaderListeners.GetDeviceInfoListener.class));
        assertEquals(KSN, ((MPosDeviceInfo) l.next("onGetDeviceInfoSucc")[0]).clientSN);
        mpos.closeDevice();

        // Plugging in null unplugs the reader, so the same DeviceInfo now fails to open.
        LandiAudioJackReader.getInstance().plugIn(null);
        LandiMPos.getInstance(context).openDevice(info, on(BasicReaderListeners.OpenDeviceListener.class));
        l.next("openFail");
    }

    @Test
    public void linkLostIsBroadcast() throws Exception {
        open();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // This makes Robolectric report the first GATT on the device as disconnected. The manager
        // then broadcasts that the device disconnected.
        shadowOf(shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().get(0)).notifyDisconnection(MAC);
        BluetoothManagerTest.waitFor(LandiReaderTest::lostLinkBroadcast);
        assertFalse(basic.isConnected());

        // The classic link reports its channel disconnected before it marks itself closed.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        open(LandiReaderLink.attachSpp(context, reader));
        SppLink.cut(context, MAC);
        BluetoothManagerTest.waitFor(LandiReaderTest::lostLinkBroadcast);
    }

    /**
     * This scans every broadcast the app has sent so far for the machine's disconnected action. It
     * is polled by waitFor until it becomes true.
     */
    private static boolean lostLinkBroadcast() {
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (CommandMachine.ACTION_DEVICE_DISCONNECTED.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void searchReportsReadersOverBle() throws Exception {
        LandiReaderLink.reset(context);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        DeviceSearchListener search = on(DeviceSearchListener.class);
        LandiMPos.getInstance(context).startSearchDev(search, false, false, 5000);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("M35");
        // The LE scan callback the search registered is driven directly. The first sighting is
        // enough to report the device.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[]{2, 1, 6});
        assertEquals(MAC, ((DeviceInfo) l.next("discoverOneDevice")[0]).getIdentifier());
        LandiMPos.getInstance(context).stopSearchDev();
        l.next("discoverComplete");

        // This search differs from the first only in its third argument and its timeout. It picks
        // up devices from the classic discovery broadcasts sent below.
        LandiMPos.getInstance(context).startSearchDev(search, false, true, 10000);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        DeviceInfo classic = (DeviceInfo) l.next("discoverOneDevice")[0];
        // A device found by classic discovery is reported on the classic Bluetooth channel and not
        // on BLE.
        assertEquals(DeviceCommunicationChannel.BLUETOOTH, classic.getDevChannel());
        LandiMPos.getInstance(context).stopSearchDev();
        l.next("discoverComplete");
    }

    @Test
    public void waitsForACardAndReadsIt() throws Exception {
        open();
        basic.getPANPlain(on(BasicReaderListeners.GetPANListener.class));
        // No card has been presented yet, so reading the PAN fails with 0x8E50.
        l.error(0x8E50, "卡片不在位");

        reader.present(new Card(CardType.MAGNETIC_CARD, PAN, "2512"));
        mpos.waitingCard(WaitCardType.MAGNETIC_IC_CARD_RFCARD, "000000001000", "消费", 60,
                on(BasicReaderListeners.WaitingCardListener.class));
        assertEquals(CardType.MAGNETIC_CARD, l.next("onWaitingCardSucc")[0]);
        basic.getPANPlain(on(BasicReaderListeners.GetPANListener.class));
        assertEquals(PAN, l.next("onGetPANSucc")[0]);
        mpos.getTrackDataPlain(on(BasicReaderListeners.GetTrackDataPlainListener.class));
        Object[] tracks = l.next("onGetTrackDataPlainSucc");
        // Track 1 is built from the PAN, a name and the expiry 2512 followed by 201. Track 2 is
        // the PAN, a D separator, 2512, 201 and eight zeros, and the card has no track 3.
        assertEquals("B" + PAN + "^ZHANG SAN^2512201", tracks[0]);
        assertEquals(PAN + "D251220100000000", tracks[1]);
        assertNull(tracks[2]);

        reader.present(new Card(CardType.RF_CARD, PAN, "2512"));
        // The AID is loaded before the contactless trade starts.
        basic.AddAid(AID, on(BasicReaderListeners.AddAidListener.class));
        l.next("onAddAidSucc");
        MPosQPBOCStartTradeParameter trade = new MPosQPBOCStartTradeParameter();
        trade.setTradeAmount("000000001000");
        trade.setOtherAmount("000000000000");
        trade.setDate("240102");
        trade.setTime("030405");
        trade.setOnlineFlag((byte) 1);
        basic.qpbocStartTrade(trade, on(BasicReaderListeners.QpbocStartListener.class));
        Object[] result = l.next("onQpbocStartSucc");
        assertEquals(QpbocStartTrade.TURN_ONLINE, result[0]);
        // The second result is the card data as a TLV hex string. Tag 9F02 must echo the trade
        // amount, and 9F26 must be 8 bytes long.
        Hashtable<String, BERTLV> icData = TlvUtils.parseTLV(hexStr2Bytes((String) result[1]));
        assertEquals("000000001000", byte2HexStr(icData.get("9F02").getValueBytes()));
        assertEquals(8, icData.get("9F26").getValueBytes().length);
        assertEquals(PAN, result[2]);
        mpos.closeDevice();
    }

    @Test
    public void loadsKeysAndEncryptsTracksPinAndMac() throws Exception {
        open();
        // The master key is wrapped under the transport key, and the later working keys are
        // wrapped under the master key. The reader unwraps each key with the key loaded before it.
        basic.loadMasterKey((byte) 0, cipherKey(TRANSPORT_KEY, MASTER_KEY), on(BasicReaderListeners.LoadMasterKeyListener.class));
        l.next("onLoadMasterKeySucc");
        byte[] badCheck = cipherKey(MASTER_KEY, PIN_KEY);
        // Flipping one bit at index 16 of the wrapped PIN key makes the reader refuse the load
        // with 0xCA02. The unchanged bytes then load.
        badCheck[16] ^= 1;
        mpos.loadPinKey((byte) 0, badCheck, on(BasicReaderListeners.LoadPinKeyListener.class));
        l.error(0xCA02, "密钥校验错");
        mpos.loadPinKey((byte) 0, cipherKey(MASTER_KEY, PIN_KEY), on(BasicReaderListeners.LoadPinKeyListener.class));
        l.next("onLoadPinKeySucc");
        mpos.loadMacKey((byte) 0, cipherKey(MASTER_KEY, MAC_KEY), on(BasicReaderListeners.LoadMacKeyListener.class));
        l.next("onLoadMacKeySucc");
        mpos.loadTrackKey((byte) 0, cipherKey(MASTER_KEY, TRACK_KEY), on(BasicReaderListeners.LoadTrackKeyListener.class));
        l.next("onLoadTrackKeySucc");
        mpos.loadSessionKey((byte) 0, cipherKey(MASTER_KEY, MAC_KEY), on(BasicReaderListeners.LoadSessionKeyListener.class));
        l.next("onLoadSessionKeySucc");

        reader.present(new Card(CardType.MAGNETIC_CARD, PAN, "2512").pin("123456"));
        mpos.getTrackDataCipher(on(BasicReaderListeners.GetTrackDataCipherListener.class));
        // Element 1 of the result is the encrypted track 2.
        String track2Cipher = (String) l.next("onGetTrackDataCipherSucc")[1];
        // Decrypting track 2 with the track key yields the PAN, D and the expiry. This shows the
        // reader encrypted it under the track key loaded above.
        assertTrue(new String(tdes(Cipher.DECRYPT_MODE, TRACK_KEY, hexStr2Bytes(track2Cipher))).startsWith(PAN + "D2512"));

        MPosInputPinDataIn pinEntry = new MPosInputPinDataIn();
        pinEntry.setMaxLength((byte) 12);
        pinEntry.setAmount(hexStr2Bytes("000000001000"));
        pinEntry.setPan(PAN);
        basic.inputPin(pinEntry, on(BasicReaderListeners.InputPinListener.class));
        byte[] pinBlock = (byte[]) l.next("onInputPinSucc")[0];
        // The cleared block is 06 and the PIN 123456 padded with F, XORed with 0000 and the 12 PAN
        // digits before the check digit, 123456789012. For example, byte 3 is 0x34 ^ 0x12 = 0x26,
        // and the whole block comes out as 06122662A9876FED.
        assertEquals("06122662A9876FED", byte2HexStr(tdes(Cipher.DECRYPT_MODE, PIN_KEY, pinBlock)));
        EncryptPinData clearPin = new EncryptPinData();
        clearPin.setPinData("123456");
        clearPin.setCardNO(PAN);
        mpos.encryptPin(clearPin, on(BasicReaderListeners.EncryptPinDataListener.class));
        // Encrypting the same PIN for the same PAN from clear text must give the same block as the
        // keypad entry. It is returned as hex.
        assertEquals(byte2HexStr(pinBlock), l.next("onEncryptPinSucc")[0]);

        MPocCalculateMacDataIn macData = new MPocCalculateMacDataIn();
        macData.setMacDataIn("0200 6222 000000001000".getBytes());
        basic.calculateMacCBC(macData, on(BasicReaderListeners.CalcMacListener.class));
        // The 22 data bytes are padded with zeros to 24, which makes three 8-byte blocks.
        byte[] padded = Arrays.copyOf(macData.getMacDataIn(), 24);
        byte[] mac = new byte[8];
        // This is CBC: each block is XORed into the running value, which is then encrypted with
        // the MAC key. The third result is the expected MAC.
        for (int i = 0; i < padded.length; i += 8) {
            for (int k = 0; k < 8; k++) {
                mac[k] ^= padded[i + k];
            }
            mac = tdes(Cipher.ENCRYPT_MODE, MAC_KEY, mac);
        }
        assertArrayEquals(mac, (byte[]) l.next("onCalcMacSucc")[0]);
        mpos.closeDevice();
    }

    @Test
    public void runsAnEmvTradeWithItsParameters() throws Exception {
        open();
        basic.clearAids(on(BasicReaderListeners.ClearAidsListener.class));
        l.next("onClearAidsSucc");
        basic.clearPubKey((byte) 0, on(BasicReaderListeners.ClearPubKeysListener.class));
        l.next("onClearPubKeysSucc");
        reader.present(new Card(CardType.IC_CARD, PAN, "2512"));
        MPosEMVStartParameter start = new MPosEMVStartParameter();
        start.setAuthorizedAmount("000000001000");
        start.setOtherAmount("000000000000");
        start.setDate("240102");
        start.setTime("030405");
        start.setForceOnline(true);
        basic.startEMVTrade(start, on(BasicReaderListeners.StartEmvTradeListener.class));
        // The AIDs were cleared above, so the trade refuses to start with 0xC102 until an AID is
        // added.
        l.error(0xC102, "无AID参数");

        basic.AddAid(AID, on(BasicReaderListeners.AddAidListener.class));
        l.next("onAddAidSucc");
        basic.addPubKey(hexStr2Bytes("9F0605A0000003339F220101DF0203010001"), on(BasicReaderListeners.AddPubKeyListener.class));
        l.next("onAddPubKeySucc");
        basic.setAidVersion(new byte[]{1}, on(BasicReaderListeners.SetAidVersionListener.class));
        l.next("onSetAidVersionSucc");
        basic.setPubkeyVersion(new byte[]{1}, on(BasicReaderListeners.SetPubKeyVersionListener.class));
        l.next("onSetPubKeyVersionSucc");
        // Only these three tags are to go into the online data. The size check after
        // EMVContinueTrade relies on this.
        basic.configDOL(DOLType.EMV_ONLINE, Arrays.asList("9F26", "9F02", "9F37"), on(BasicReaderListeners.ConfigDolListener.class));
        l.next("onConfigDolSucc");

        basic.startEMVTrade(start, on(BasicReaderListeners.StartEmvTradeListener.class));
        // The track 2 equivalent from the IC card has the same layout as the magnetic track 2.
        assertEquals(PAN + "D251220100000000", ((MPosSelectApplicationResult) l.next("onStartEmvTradeSucc")[0]).getTrack2());
        basic.EMVProcess(null, on(BasicReaderListeners.EMVProcessListener.class));
        MPosEMVProcessResult card = (MPosEMVProcessResult) l.next("onEMVProcessSucc")[0];
        assertEquals(PAN, card.getPan());
        assertEquals("2512", card.getExpireData());
        MPosCardHolderValidResult verified = new MPosCardHolderValidResult();
        // Marking cardholder verification complete lets the trade go on to the online request.
        verified.setStep(CardHolderValidationStep.COMPLETE);
        basic.EMVContinueTrade(verified, on(BasicReaderListeners.EMVContinueTradeListener.class));
        MPosEMVContinueTradeResult online = (MPosEMVContinueTradeResult) l.next("onEMVContinueTradeSucc")[0];
        assertEquals(MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST, online.getOption());
        Hashtable<String, BERTLV> field55 = TlvUtils.parseTLV(online.getDol());
        // The online data holds exactly the three tags set by configDOL. Its 9F02 equals the
        // authorized amount.
        assertEquals(3, field55.size());
        assertEquals("000000001000", byte2HexStr(field55.get("9F02").getValueBytes()));

        MPosPBOCOnlineData reply = new MPosPBOCOnlineData();
        // The host reply gives the response code "00" and a script. The reader then approves, and
        // tag DF31 of the response data carries its result bytes.
        reply.setAuthorizationRespCode("00".getBytes());
        reply.setScript71(hexStr2Bytes("9F1804000000018607841E000000000000"));
        basic.EMVComplete(reply, on(BasicReaderListeners.EMVCompleteListener.class));
        MPosEMVCompleteResult done = (MPosEMVCompleteResult) l.next("onEMVCompleteSucc")[0];
        assertEquals(MPosEMVCompleteResult.AC.AC_APPROVE, done.getAc());
        assertEquals("2000000000", byte2HexStr(TlvUtils.parseTLV(done.getResponDOL()).get("DF31").getValueBytes()));
        basic.EMVStop(on(BasicReaderListeners.EMVStopListener.class));
        l.next("onEMVStopSucc");
        mpos.closeDevice();
    }

    @Test
    public void showsTextQrCodeTakesSignatureAmountAndPrints() throws Exception {
        open();
        // The text shown is exactly the text sent, which screen reads back below.
        mpos.displayLines(2, 1, "请稍候", true, 30, on(BasicReaderListeners.DisplayLinesListener.class));
        l.next("onDisplayLinesSucc");
        assertEquals("请稍候", reader.screen());
        mpos.clearScreen(on(BasicReaderListeners.ClearScreenListener.class));
        l.next("onClearScreenSucc");
        // After clearing, the screen reads as four spaces.
        assertEquals("    ", reader.screen());
        basic.craeteQrcodImage("https://pay.example/1", (byte) 30, on(BasicReaderListeners.CreateQrCodeImageListener.class));
        l.next("onCreateQrCodeImageSucc");
        assertEquals("[QR] https://pay.example/1", reader.screen());

        reader.sign(new byte[]{0x42, 0x4D, 1, 2});
        mpos.getSignImage(new byte[]{0x31}, (byte) 60, on(BasicReaderListeners.GetSignImageListener.class));
        // The signature bytes given to the reader come back unchanged.
        assertArrayEquals(new byte[]{0x42, 0x4D, 1, 2}, (byte[]) l.next("onGetSignImageSucc")[0]);
        reader.keyIn("1234");
        basic.getInputAmount(60, on(BasicReaderListeners.ReadAmountListener.class));
        assertEquals("1234", l.next("onReadAmount")[0]);
        ArrayList<MPosPrintLine> slip = new ArrayList<MPosPrintLine>();
        for (String text : new String[]{"商户存根", "金额 10.00"}) {
            MPosPrintLine line = new MPosPrintLine();
            line.setText(text);
            slip.add(line);
        }
        basic.print(2, slip, 3, on(BasicReaderListeners.PrintListener.class));
        l.next("onPrintSucc");
        // The paper holds the two lines twice, matching the first argument of 2, and each line
        // ends with a newline.
        assertEquals("商户存根\n金额 10.00\n商户存根\n金额 10.00\n", reader.paper());
        mpos.closeDevice();
    }

    @Test
    public void drivesIcCardAndM1Card() throws Exception {
        open();
        reader.present(new Card(CardType.IC_CARD, PAN, "2512"));
        mpos.powerUpICCard((byte) 0, on(BasicReaderListeners.PowerUpICCardListener.class));
        // Powering up the IC card returns its ATR as hex, "3B00".
        assertEquals("3B00", l.next("onPowerUpICCardSucc")[0]);
        mpos.sendAPDU((byte) 0, hexStr2Bytes("00A4040008A000000333010101"), on(BasicReaderListeners.SendAPDUListener.class));
        String fci = byte2HexStr((byte[]) l.next("onSendAPDUSucc")[0]);
        // The select answer must start with 6F, contain the selected AID after 8408, and end with
        // status 9000.
        assertTrue(fci, fci.startsWith("6F") && fci.contains("8408A000000333010101") && fci.endsWith("9000"));
        mpos.powerDownICCard((byte) 0, on(BasicReaderListeners.PowerDownICCardListener.class));
        l.next("onPowerDownICCardSucc");
        mpos.sendAPDU((byte) 0, hexStr2Bytes("0084000008"), on(BasicReaderListeners.SendAPDUListener.class));
        // The card is powered down, so the next APDU fails with 0x8E53.
        l.error(0x8E53, "卡片未上电");

        byte[] key = hexStr2Bytes("FFFFFFFFFFFF");
        // The M1 card carries its UID and one sector key. Activation returns the UID, and only
        // that key passes authentication.
        reader.present(Card.m1(hexStr2Bytes("A1B2C3D4"), key));
        mpos.activeM1Card(on(BasicReaderListeners.ActiveM1CardListener.class));
        assertEquals("A1B2C3D4", l.next("onActiveM1CardSucc")[0]);
        M1CardAuthModel auth = new M1CardAuthModel();
        auth.setKeyType(CryptType.CRYPT_A);
        auth.setBlockNo(4);
        auth.setKey(hexStr2Bytes("000000000000"));
        mpos.authM1Card(auth, on(BasicReaderListeners.AuthM1CardListener.class));
        // An all-zero key does not match the card key, so authentication fails with 0x8E04. The
        // same model with the right key then succeeds.
        l.error(0x8E04, "非法参数");
        auth.setKey(key);
        mpos.authM1Card(auth, on(BasicReaderListeners.AuthM1CardListener.class));
        l.next("onAuthM1CardSucc");
        mpos.writeDataToM1Card(5, hexStr2Bytes("00112233445566778899AABBCCDDEEFF"), on(BasicReaderListeners.WriteM1CardDataListener.class));
        l.next("onWriteM1CardDataSucc");
        mpos.readDataFormM1Card(5, on(BasicReaderListeners.ReadM1CardDataListener.class));
        // The 16 written bytes read back unchanged from block 5.
        assertEquals("00112233445566778899AABBCCDDEEFF", l.next("onReadM1CardDataSucc")[0]);
        mpos.addDataToM1Card(6, 100, on(BasicReaderListeners.AddDataToM1CardListener.class));
        l.next("onAddDataToM1CardSucc");
        mpos.subDataFromM1Card(6, 30, on(BasicReaderListeners.SubDataFromM1CardListener.class));
        l.next("onSubDataFromM1CardSucc");
        mpos.copyDataFromM1Card(6, 5, on(BasicReaderListeners.CopyDataFromM1CardListener.class));
        l.next("onCopyDataFromM1CardSucc");
        mpos.readDataFormM1Card(5, on(BasicReaderListeners.ReadM1CardDataListener.class));
        // Block 6 gets 100 added and 30 taken away, and is then copied to block 5. Block 5
        // therefore holds 70, which is 0x46, low byte first. Then come the bitwise inverse, the
        // value again, and 06 F9 06 F9.
        assertEquals("46000000B9FFFFFF4600000006F906F9", l.next("onReadM1CardDataSucc")[0]);
        mpos.powerDownM1Card(on(BasicReaderListeners.PowerOffW1CardListener.class));
        l.next("onPowerOffW1CardSucc");
        mpos.closeDevice();
    }

    @Test
    public void entersUpdateModeAndDownloadsTheFirmwareOverClassicBluetooth() throws Exception {
        LandiFirmwareLoader loader = new LandiFirmwareLoader(reader);
        // The firmware loader wraps the same reader and is attached over classic Bluetooth.
        open(LandiReaderLink.attachSpp(context, loader));
        mpos.enterFirmwareUpdateMode(on(BasicReaderListeners.EnterFirmwareUpdateModeListener.class));
        l.next("onEnterFirmwareUpdateModeSucc");
        // The reader only accepts the download after it has entered update mode.
        assertTrue(reader.inUpdateMode());
        byte[] image = new byte[300];
        Arrays.fill(image, (byte) 0x5A);
        mpos.updateFirmware(BluetoothManagerTest.firmwareFile(image).getPath(), on(DownloadCallback.class));
        // The 300-byte image is sent in two parts, so progress is reported as 1 of 2 and then 2 of
        // 2, before completion.
        assertArrayEquals(new Object[]{1, 2}, l.next("onDownloadProgress"));
        assertArrayEquals(new Object[]{2, 2}, l.next("onDownloadProgress"));
        l.next("onDownloadComplete");
        // The installed image must equal the file byte for byte.
        assertArrayEquals(image, loader.installed());
        mpos.closeDevice();
    }

    @Test
    public void cancelEndsAWaitForACard() throws Exception {
        open();
        mpos.waitingCard(WaitCardType.MAGNETIC_IC_CARD_RFCARD, "000000001000", "消费", 60,
                on(BasicReaderListeners.WaitingCardListener.class));
        // With no card presented, the wait stays open and first sends its prompt as a progress
        // message.
        assertEquals("请刷卡或插入IC卡", l.next("onProgressMsg")[0]);
        mpos.cancelOperation();
        // Cancelling ends the wait through onError with code 12.
        assertEquals(12, l.next("onError")[0]);
        mpos.getDeviceInfo(on(BasicReaderListeners.GetDeviceInfoListener.class));
        // After the cancel, the link still carries commands.
        l.next("onGetDeviceInfoSucc");
        mpos.closeDevice();
    }
}
