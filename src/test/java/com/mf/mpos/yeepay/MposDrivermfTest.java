package com.mf.mpos.yeepay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.mf.mpos.MfLink;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.message.MfTransportTest;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.reader.MfStandInReader;
import com.mf.mpos.util.Misc;
import com.yeepay.mpos.support.DeviceParamter;
import com.yeepay.mpos.support.MPosCardReader;
import com.yeepay.mpos.support.MposCardInfo;
import com.yeepay.mpos.support.MposCardListener;
import com.yeepay.mpos.support.MposDevice;
import com.yeepay.mpos.support.MposDeviceEventListener;
import com.yeepay.mpos.support.MposTransPin;
import com.yeepay.mpos.support.MposWorkingKeyType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MposDrivermfTest {
	static final String TRACK2 = "6222021234567890123D25122011234567";
	/**
	 * spp is deferred to connect, so the audio test never sets up the Bluetooth socket.
	 */
	MfLink link = new MfLink();
	MposDrivermf driver;
	MposDevice device;

	@Before
	public void setUp() {
		driver = new MposDrivermf(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		link.close();
	}

	void connect() throws Exception {
		link.spp();
		link.call(() -> {
			driver.connectionDevice(MfLink.ADDR, link.recorder(MposDeviceEventListener.class));
			return null;
		});
		// The success call carries the device as its argument and is found by name with last.
		device = (MposDevice) link.last("success")[1];
		assertTrue(device.isAlive());
	}

	MposCardInfo read(MPosCardReader reader, String expect) throws Exception {
		link.call(() -> {
			// The 30 is the amount the reader waits with, as waitAmount and 9F02 confirm later;
			// expect names the last listener call, whose first argument, when present, is the card
			// info.
			reader.readCard(1000, 30, link.recorder(MposCardListener.class));
			return null;
		});
		Object[] e = link.events.get(link.events.size() - 1);
		assertEquals(expect, e[0]);
		return e.length > 1 ? (MposCardInfo) e[1] : null;
	}

	@Test
	public void keysMacPinTranslationAndDeviceCalls() throws Exception {
		connect();
		// The reader is given KEK as fixedKek before the master key loads below.
		link.reader.fixedKek = MfLink.KEK;
		byte[] single = Misc.getByteArray(MfLink.MAIN, 0, 8);
		byte[] pin = Misc.getByteArray(MfLink.PIN, 0, 8);
		byte[] mac = Misc.getByteArray(MfLink.MAC, 0, 8);
		byte[] doubled = Misc.bytecat(16, single, single);
		// the one-argument load takes a single-length key and gives its check value
		assertArrayEquals(MfStandInReader.kcv(doubled), link.call(() -> device.loadMasterKey(MfStandInReader.des3(MfLink.KEK, single, true))));
		// The two-argument load takes the double-length key with a check value: a zero-filled
		// check is rejected, and the key's real check is accepted.
		byte[] main = MfStandInReader.des3(MfLink.KEK, MfLink.MAIN, true);
		assertFalse(link.call(() -> device.loadMasterKey(main, new byte[4])));
		assertTrue(link.call(() -> device.loadMasterKey(main, MfStandInReader.kcv(MfLink.MAIN))));
		// Working keys are single-length, so their check values are computed over the 8 bytes
		// repeated to 16.
		byte[] pinUnder = MfStandInReader.des3(MfLink.MAIN, pin, true);
		byte[] pinCheck = MfStandInReader.kcv(Misc.bytecat(16, pin, pin));
		byte[] macUnder = MfStandInReader.des3(MfLink.MAIN, mac, true);
		byte[] macCheck = MfStandInReader.kcv(Misc.bytecat(16, mac, mac));
		assertTrue(link.call(() -> device.loadWorkingKey(MposWorkingKeyType.PIN_KEY, pinUnder, pinCheck)));
		assertTrue(link.call(() -> device.loadWorkingKey(MposWorkingKeyType.MAC_KEY, macUnder, macCheck)));

		byte[] data = "0200 6222021234567890".getBytes();
		// Here the MAC is an ECB MAC under the doubled MAC key, not the cbcMac used by the other
		// facades.
		assertArrayEquals(MfStandInReader.ecbMac(Misc.bytecat(16, mac, mac), data), link.call(() -> device.calMac(data)));
		// plain is the bare field 06123456FFFFFFFF encrypted with no PAN; transPin, given the card
		// number padded with spaces, binds it to the PAN, so decrypting and XORing
		// 0000202123456789 restores the field.
		byte[] plain = MfStandInReader.des3(Misc.bytecat(16, pin, pin), MfLink.hex("06123456FFFFFFFF"), true);
		byte[] bound = link.call(() -> ((MposTransPin) device).transPin(plain, "6222021234567890   ".getBytes()));
		byte[] block = MfStandInReader.des3(Misc.bytecat(16, pin, pin), bound, false);
		Misc.XorBytes(block, 0, MfLink.hex("0000202123456789"), 0, 8);
		assertEquals("06123456FFFFFFFF", Misc.hex2asc(block));

		// An AID entry of 9F06, length 08, then A000000333010101, which then appears in the
		// reader's list.
		assertTrue(link.call(() -> device.addICCParameter(MfLink.hex("9F0608A000000333010101"))));
		assertTrue(link.call(() -> device.addPulbicKey(MfLink.hex("A000000333"), MfLink.hex("9F0605A0000003339F220101"))));
		assertEquals(Arrays.asList("A000000333010101"), link.reader.aids);
		assertTrue(link.call(() -> device.clearAllAID()) && link.call(() -> device.clearAllCAPublicKey(MfLink.hex("A000000333"))));
		assertTrue(link.reader.aids.isEmpty() && link.reader.publicKeys.isEmpty());

		// The date is set a day back, 86400000 ms, and must read back within five seconds, so the
		// reader keeps the time it was given.
		Date when = new Date(System.currentTimeMillis() - 86400000L);
		link.call(() -> {
			device.setDeviceDate(when);
			return null;
		});
		assertTrue(Math.abs(link.call(() -> device.getDeviceDate()).getTime() - when.getTime()) < 5000);
		assertEquals("MF20240001", link.call(() -> device.getDeviceSn()));

		Map<DeviceParamter, String> values = new HashMap<DeviceParamter, String>();
		values.put(DeviceParamter.DeviceParamTrmnlNo, "12345678");
		values.put(DeviceParamter.DeviceParamMerchNo, "898100012340001");
		link.call(() -> {
			device.addParameters(values);
			// Flow number 000041 is stored; getIncreaseFlowNo answers 42, after which the
			// parameter reads 42 without leading zeros.
			device.addParameter(DeviceParamter.DeviceParamFlowNo, "000041");
			return null;
		});
		assertEquals(values, link.call(() -> device.getParameters(Arrays.asList(DeviceParamter.DeviceParamTrmnlNo, DeviceParamter.DeviceParamMerchNo))));
		assertEquals(42, (int) link.call(() -> device.getIncreaseFlowNo()));
		assertEquals("42", link.call(() -> device.getParameter(DeviceParamter.DeviceParamFlowNo)));

		// Closing the feeder ends the stream the phone reads from; the driver then reports closed
		// as its last listener call, which is polled for up to two seconds.
		link.socket.getInputStreamFeeder().close();
		for (int i = 0; i < 200 && link.last("closed") == null; i++)
			Thread.sleep(10);
		assertEquals("closed", link.events.get(link.events.size() - 1)[0]);
		// a parameter read on the lost link ends without a value
		assertNull(link.call(() -> device.getParameter(DeviceParamter.DeviceParamFlowNo)));
	}

	@Test
	public void readsSwipedAndChipCardsAndHandsTheIssuerAnswerOn() throws Exception {
		connect();
		MPosCardReader reader = device.getMposCardReader();
		link.reader.present(new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.MAGCARD, TRACK2));
		// The swiped track 2 comes back with = in place of D, and the account is the digits before
		// it.
		MposCardInfo mag = read(reader, "readCardSuccess");
		assertFalse(mag.isICCard());
		assertEquals("6222021234567890123", mag.getAccount());
		assertEquals("6222021234567890123=25122011234567", new String(mag.getTrack2Data()));

		MfStandInReader.Card ic = new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.ICCARD, TRACK2);
		// Adding the card's AID directly to the reader lets the chip read succeed; clearing the
		// list later makes the same card fail.
		link.reader.aids.add(ic.aid);
		link.reader.present(ic);
		MposCardInfo chip = read(reader, "readCardSuccess");
		assertTrue(chip.isICCard());
		// the reader waits for the card with the amount the app gave (read passes 30)
		assertEquals(30, link.reader.waitAmount);
		assertEquals(ic.aid, Misc.hex2asc(chip.getIcAID()));
		assertEquals("6222021234567890123=25122011234567", new String(chip.getTrack2Data()));
		assertEquals("251231", chip.getIcCardExpDate());
		assertTrue(Misc.tlv2Map(chip.getIcTag55Data(), chip.getIcTag55Data().length).containsKey("9F26"));
		// the chip ran EMV with the sale amount
		assertEquals("000000000030", Misc.hex2asc(Misc.tlv2Map(chip.getIcTag55Data(), chip.getIcTag55Data().length).get("9F02")));
		link.call(() -> {
			reader.emvSecondIssuance("00", new byte[0], new byte[0], MfLink.hex("0102030405060708"));
			return null;
		});
		int n = link.reader.commands.size();
		// The issuer answer leaves exactly two commands at the end of the log: the online
		// response, then the EMV end.
		assertEquals(Arrays.asList(MessageSend.CMD_EMVONLINERSP, MessageSend.CMD_ENDEMV), link.reader.commands.subList(n - 2, n));

		// A card of type USERCACEL makes the read answer cancelReadCard.
		link.reader.present(new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.USERCACEL, TRACK2));
		read(reader, "cancelReadCard");
		link.reader.aids.clear();
		link.reader.present(ic);
		read(reader, "failReadCard");

		link.call(() -> {
			device.disconnect();
			return null;
		});
		// After disconnect the device is no longer alive.
		assertFalse(device.isAlive());
	}

	@Test
	@Config(shadows = MfTransportTest.ShadowLineOut.class)
	public void connectsOverTheAudioJack() throws Exception {
		MfTransportTest.plugJack(link.reader);
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		am.setWiredHeadsetOn(true);
		link.call(() -> {
			driver.connectionDeviceByAudio(link.recorder(MposDeviceEventListener.class));
			return null;
		});
		device = (MposDevice) link.last("success")[1];
		assertEquals("MF20240001", link.call(() -> device.getDeviceSn()));
	}
}
