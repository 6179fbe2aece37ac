package com.mf.mpos.lefu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.mf.mpos.MfLink;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.reader.MfStandInReader;
import com.mf.mpos.util.Misc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
	/**
	 * Track 2 with D as the separator; the PAN before it, 6222021234567890123, is what the later
	 * PIN block and account checks are worked from.
	 */
	static final String TRACK2 = "6222021234567890123D25122011234567";
	/**
	 * onError carries the ordinal of a COMMRET value, so the expected arrays hold ints rather than
	 * enum constants.
	 */
	static final int OTHERERR = CommEnum.COMMRET.OTHERERR.ordinal();
	MfLink link;
	Api api;

	@Before
	public void setUp() throws Exception {
		link = new MfLink().spp();
		api = new Api(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		link.close();
	}

	<T> T on(Class<T> listener) {
		return link.recorder(listener);
	}

	/** Runs an Api call, which blocks on the reader, off the main thread; returns the last call it made. */
	Object[] run(Runnable call) throws Exception {
		// The last entry is read only after link.call returns, which can take up to 20 seconds, so
		// the Api must answer its listener before the call ends; an empty events list would throw
		// here.
		link.call(() -> {
			call.run();
			return null;
		});
		return link.events.get(link.events.size() - 1);
	}

	void open() throws Exception {
		// Connecting needs only the address; anything other than openSucc as the answer fails the
		// test.
		DeviceInfo d = new DeviceInfo();
		d.setIdentifier(MfLink.ADDR);
		assertEquals("openSucc", run(() -> api.MfopenDevice(d, on(OpenDeviceListener.class)))[0]);
	}

	@Test
	public void searchOpenInformationAndClose() throws Exception {
		// MfstartSearchDev blocks until discovery ends, so it goes to the worker through submit
		// instead of run, which leaves this thread free to deliver the found broadcast and stop
		// the search.
		Future<Object> search = link.submit(() -> {
			api.MfstartSearchDev(on(DeviceSearchListener.class), true, true, 20000);
			return null;
		});
		// the search clears the cancel flag after it takes the listener, then starts discovery
		for (int i = 0; i < 2000 && !BluetoothAdapter.getDefaultAdapter().isDiscovering(); i++)
			Thread.sleep(5);
		// found posts ACTION_FOUND and idles the main looper, which yields discoverOneDevice;
		// MfstopSearchDev then ends the blocking search, so the future completes within five
		// seconds.
		MfLink.found();
		api.MfstopSearchDev();
		search.get(5, TimeUnit.SECONDS);
		// Exactly these two names and no others: one report for the device, then completion once
		// the search is stopped.
		assertEquals(Arrays.asList("discoverOneDevice", "discoverComplete"), link.names());
		DeviceInfo found = (DeviceInfo) link.events.get(0)[1];
		assertEquals(MfLink.ADDR, found.getIdentifier());

		assertEquals("openSucc", run(() -> api.MfopenDevice(found, on(OpenDeviceListener.class)))[0]);
		assertTrue(api.MfisConnected());
		MPosDeviceInfo info = (MPosDeviceInfo) run(() -> api.MfgetDeviceInfo(on(GetDeviceInfoListener.class)))[1];
		assertEquals("MF20240001", info.hardwareSN);
		assertEquals("standin", info.clientSN);
		link.reader.battery = 1;
		assertEquals(DeviceElectricity.NEED_CHARGE, run(() -> api.MfgetDeviceElectricity(on(GetDeviceElectricityListener.class)))[1]);

		// After closing, MfisConnected turns false and the three calls below each fail with
		// CONNFAIL instead of reaching the reader.
		assertEquals("closeSucc", run(() -> api.MfcloseDevice(on(CloseDeviceListener.class)))[0]);
		assertFalse(api.MfisConnected());
		// without online data the card's data is read back; a failed read is an error, not silence
		assertArrayEquals(new Object[] { "onError", CommEnum.COMMRET.CONNFAIL.ordinal(), "连接失败" },
				run(() -> api.MfonlineDataProcess(new PBOCOnlineData(), on(PBOCOnlineDataProcessListener.class))));
		assertArrayEquals(new Object[] { "onError", CommEnum.COMMRET.CONNFAIL.ordinal(), "连接失败" },
				run(() -> api.MfgetDeviceInfo(on(GetDeviceInfoListener.class))));
		assertArrayEquals(new Object[] { "onError", CommEnum.COMMRET.CONNFAIL.ordinal(), "连接失败" },
				run(() -> api.MfgetUserData(1, on(GetUserDataListener.class), 0)));
	}

	@Test
	public void keysLoadAgainstTheirCheckValueThenServePinMacDateAndUserData() throws Exception {
		open();
		// keyAndCheck gives 20 bytes: the main key encrypted under KEK, then its 4-byte check
		// value.
		assertEquals("onLoadMasterKeySucc", run(() -> api.MfloadMasterKey((byte) 0, MfLink.keyAndCheck(MfLink.KEK, MfLink.MAIN), on(LoadMasterKeyListener.class)))[0]);
		byte[] wrong = MfLink.keyAndCheck(MfLink.MAIN, MfLink.PIN);
		// Flipping a bit in byte 19, the last byte of the check value, makes the load end in
		// onError with OTHERERR and an empty message; the next line loads the same key with its
		// real check value.
		wrong[19] ^= 1;
		assertArrayEquals(new Object[] { "onError", OTHERERR, "" }, run(() -> api.MfloadPinKey((byte) 0, wrong, on(LoadPinKeyListener.class))));
		assertEquals("onLoadPinKeySucc", run(() -> api.MfloadPinKey((byte) 0, MfLink.keyAndCheck(MfLink.MAIN, MfLink.PIN), on(LoadPinKeyListener.class)))[0]);
		assertEquals("onLoadMacKeySucc", run(() -> api.MfloadMacKey((byte) 0, MfLink.keyAndCheck(MfLink.MAIN, MfLink.MAC), on(LoadMacKeyListener.class)))[0]);
		assertEquals("onLoadTrackKeySucc", run(() -> api.MfloadTrackKey((byte) 0, MfLink.keyAndCheck(MfLink.MAIN, MfLink.TRACK), on(LoadTrackKeyListener.class)))[0]);
		// The reader holds the track key in plain form, which shows it was unwrapped with the main
		// key.
		assertArrayEquals(MfLink.TRACK, link.reader.trackKey);

		// With PIN 123456 the field is 06123456FFFFFFFF (length, digits, F padding), XORed with
		// 0000 plus the twelve digits before the last of 6222021234567890, that is 202123456789;
		// decrypting under PIN and XORing that back recovers the field.
		link.reader.pin = "123456";
		InputPinParameter p = new InputPinParameter();
		p.cardNO = "6222021234567890";
		byte[] block = MfStandInReader.des3(MfLink.PIN, (byte[]) run(() -> api.MfinputPin(p, on(InputPinListener.class)))[1], false);
		Misc.XorBytes(block, 0, MfLink.hex("0000202123456789"), 0, 8);
		assertEquals("06123456FFFFFFFF", Misc.hex2asc(block));
		link.reader.pin = "";
		assertArrayEquals(new Object[] { "onError", OTHERERR, "CANCEL" }, run(() -> api.MfinputPin(p, on(InputPinListener.class))));

		byte[] data = "0200 6222021234567890".getBytes();
		// The MAC comes back as raw bytes and must equal a CBC MAC of the data under the loaded
		// MAC key.
		assertArrayEquals(MfStandInReader.cbcMac(MfLink.MAC, data), (byte[]) run(() -> api.MfcalculateMac(data, on(CalcMacListener.class)))[1]);
		String now = (String) run(() -> api.MfgetDateTime(on(GetDateTimeListener.class)))[1];
		// Only the length is checked, 14 characters, because the reader's clock is not fixed.
		assertEquals(14, now.length());

		run(() -> api.MfsetUserData(0, "000123", on(SetUserDataListener.class), 0));
		run(() -> api.MfsetUserData(1, "000045", on(SetUserDataListener.class), 0));
		// Reading slot 0 gives both stored values joined in order, 000123 then 000045, while slot
		// 1 gives the serial.
		assertEquals("000123000045", run(() -> api.MfgetUserData(0, on(GetUserDataListener.class), 0))[1]);
		assertEquals("MF20240001", run(() -> api.MfgetUserData(1, on(GetUserDataListener.class), 0))[1]);
	}

	@Test
	public void waitsForTheCardKindAskedAndReadsItsTracks() throws Exception {
		open();
		// loadKeys installs the main key and the PIN, MAC and track keys through Controler, which
		// the cipher and PIN block checks below depend on.
		link.loadKeys();
		MfStandInReader.Card mag = new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.MAGCARD, TRACK2);
		mag.track3 = "996222021234567890123D156156";
		// Two cards are queued, magnetic first; the wait for MAGNETIC_IC_CARD answers
		// MAGNETIC_CARD, and the later wait for MAGNETIC_CARD alone ends in onError with the
		// timeout text.
		link.reader.present(mag, new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.ICCARD, TRACK2));
		assertEquals(CardType.MAGNETIC_CARD, run(() -> api.MfwaitingCard(WaitCardType.MAGNETIC_IC_CARD, "60", "消费", 30, on(WaitingCardListener.class)))[1]);
		// Plain track data answers with an empty first track, then tracks 2 and 3 exactly as
		// presented.
		assertArrayEquals(new Object[] { "onGetTrackDataPlainSucc", "", TRACK2, mag.track3 }, run(() -> api.MfgetTrackDataPlain(on(GetTrackDataPlainListener.class))));
		String cipher = (String) run(() -> api.MfgetTrackDataCipher(on(GetTrackDataCipherListener.class)))[2];
		// The 34-digit track 2 is padded with fourteen F to 48 hex digits, three 8-byte blocks,
		// before encryption under the track key.
		assertEquals(TRACK2 + "FFFFFFFFFFFFFF", Misc.hex2asc(MfStandInReader.des3(MfLink.TRACK, MfLink.hex(cipher), false)));

		// the PIN block is bound to the PAN the last read gave
		byte[] block = MfStandInReader.des3(MfLink.PIN, (byte[]) run(() -> api.MfgetEncPinblock("1234", on(GetEncPinblockListener.class)))[1], false);
		// PAN 6222021234567890123 drops its last digit and keeps the twelve before it,
		// 123456789012; PIN 1234 gives the field 041234FFFFFFFFFF.
		Misc.XorBytes(block, 0, MfLink.hex("0000123456789012"), 0, 8);
		assertEquals("041234FFFFFFFFFF", Misc.hex2asc(block));

		assertArrayEquals(new Object[] { "onError", OTHERERR, "超时" },
				run(() -> api.MfwaitingCard(WaitCardType.MAGNETIC_CARD, "60", "消费", 30, on(WaitingCardListener.class))));
	}

	@Test
	public void pbocRunsOnTheAidsLoadedGoesOnlineAndStops() throws Exception {
		open();
		MfStandInReader.Card ic = new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.ICCARD, TRACK2);
		link.reader.present(ic);
		StartPBOCParam p = new StartPBOCParam();
		p.authorizedAmount = "1500";
		p.otherAmount = "0";
		p.forceOnline = true;
		assertEquals(CardType.IC_CARD, run(() -> api.MfwaitingCard(WaitCardType.IC_CARD, "60", "消费", 30, on(WaitingCardListener.class)))[1]);
		// With no AID loaded yet, starting PBOC on the waited card fails with OTHERERR and FAIL.
		assertArrayEquals(new Object[] { "onError", OTHERERR, "FAIL" }, run(() -> api.MfstartPBOC(p, on(EMVProcessListener.class), on(PBOCStartListener.class))));

		// The AID goes in as 9F06, length 08, then the card's AID; the reader's own lists are then
		// checked directly.
		assertEquals("onAddAidSucc", run(() -> api.MfAddAid(MfLink.hex("9F0608" + ic.aid), on(AddAidListener.class)))[0]);
		assertEquals("onAddPubKeySucc", run(() -> api.MfaddPubKey(MfLink.hex("9F0605A0000003339F220101"), on(AddPubKeyListener.class)))[0]);
		assertEquals(Arrays.asList(ic.aid), link.reader.aids);
		assertEquals(1, link.reader.publicKeys.size());
		run(() -> api.MfwaitingCard(WaitCardType.IC_CARD, "60", "消费", 30, on(WaitingCardListener.class)));
		// The start result is the last call recorded, while the EMV result came earlier on
		// EMVProcessListener, so it is fetched by name with last.
		StartPBOCResult start = (StartPBOCResult) run(() -> api.MfstartPBOC(p, on(EMVProcessListener.class), on(PBOCStartListener.class)))[1];
		MPosEMVProcessResult emv = (MPosEMVProcessResult) link.last("onEMVProcessSucc")[1];
		assertEquals(TRACK2, emv.getTrack2());
		assertEquals("251231", emv.getExpireData());
		assertEquals("01", emv.getPanSerial());
		HashMap<String, byte[]> tlv = Misc.tlv2Map(start.getICCardData(), start.getICCardData().length);
		// Amount 1500 appears in 9F02 as twelve digits, 000000001500.
		assertEquals("000000001500", Misc.hex2asc(tlv.get("9F02")));
		assertEquals("80", Misc.hex2asc(tlv.get("9F27")));

		PBOCOnlineData online = new PBOCOnlineData();
		online.authRespCode = "00";
		online.onlineData = "8A023030";
		// The issuer answer 00 with its 8A data yields card data whose 9F26 differs from the start
		// result's.
		OnlineDataProcessResult done = (OnlineDataProcessResult) run(() -> api.MfonlineDataProcess(online, on(PBOCOnlineDataProcessListener.class)))[1];
		byte[] tc = Misc.tlv2Map(done.getICCardData(), done.getICCardData().length).get("9F26");
		assertFalse(Arrays.equals(tlv.get("9F26"), tc));
		assertEquals("onPBOCStopSuccess", run(() -> api.MfPBOCStop(on(PBOCStopListener.class)))[0]);

		assertEquals("onClearAidsSucc", run(() -> api.MfclearAids(on(ClearAidsListener.class)))[0]);
		assertEquals("onClearPubKeysSucc", run(() -> api.MfclearPubKey(on(ClearPubKeysListener.class)))[0]);
		// Both reader lists are empty after the two clears.
		assertTrue(link.reader.aids.isEmpty() && link.reader.publicKeys.isEmpty());
	}
}
