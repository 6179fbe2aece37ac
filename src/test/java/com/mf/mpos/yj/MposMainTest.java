/*
 * Exercises MposMain against an MfLink under Robolectric, with the link recording every
 * MposListener call. setUp scans, takes the device reported by onFindDevice and connects, so each
 * test starts connected. Each test presents a card to link.reader before startPOS, then checks the
 * frames and card number that reach the listener. link.await waits for a callback, while link.last
 * reads only what is already recorded. tearDown closes the link and clears the static
 * MposMain.instance between tests.
 */
package com.mf.mpos.yj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.mf.mpos.MfLink;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.reader.MfStandInReader;
import com.mf.mpos.util.Misc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MposMainTest {
	/**
	 * The part before the D is the card number that both onGetTrackData and onBackCardNo must
	 * report.
	 */
	static final String TRACK2 = "6222021234567890123D25122011234567";
	/** startPOS's first two arguments, as the reader takes them: the MAC key and the serial number. */
	static final String KEY = "0102030405060708";
	static final String SERIAL = "000123";
	MfLink link;
	MposMain main;

	@Before
	public void setUp() throws Exception {
		link = new MfLink().spp();
		main = MposMain.getMposMain(RuntimeEnvironment.getApplication(), link.recorder(MposListener.class));
		// startPOS, startScanDevice and cancelWaitForCard report a start with 1.
		assertEquals(1, main.startScanDevice());
		BluetoothDevice found = MfLink.found();
		// Each recorded call holds the callback name at index 0 and its arguments after it, so [1]
		// is the first argument.
		assertEquals(found, link.last("onFindDevice")[1]);
		main.conectionDevice(found, true);
		link.await("onDeviceConnected");
	}

	@After
	public void tearDown() {
		link.close();
		MposMain.instance = null;
	}

	@Test
	public void swipedCardGivesItsTrackFrameAndCardNumber() throws Exception {
		Device device = main.getDeviceInfo();
		assertEquals("MF20240001", device.uid);
		assertEquals(80, device.batteryPercentage);
		assertEquals("1122334455667788", device.psamNo);
		// The terminal id set here is read back through the same Device object after the card is
		// read.
		main.finishInitDevice("12345678", "", "");

		// The card is presented before startPOS so the reader has it ready when the transaction
		// asks for one.
		link.reader.present(new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.MAGCARD, TRACK2));
		assertEquals(1, main.startPOS(KEY, SERIAL, 1000, CommEnum.TRANSTYPE.FUNC_SALE, 30));
		Object[] data = link.await("onGetTrackData");
		assertEquals("6222021234567890123", data[1]);
		String frame = (String) data[2];
		assertTrue(frame.startsWith("FF00"));
		// Hex digits 4 to 8 give the byte count after the eight-digit head: a count of 0020 would
		// mean 32 bytes, or 64 hex digits, follow.
		assertEquals(frame.length() - 8, Integer.parseInt(frame.substring(4, 8), 16) * 2);
		// The 16 hex digits give an 8-byte key, which is doubled to 16 bytes; the MAC data is the
		// 6 serial bytes plus the 34 track digits padded with 14 F to 48 digits, or 24 bytes,
		// filling exactly 30.
		byte[] key = MfLink.hex(KEY);
		byte[] mac = MfStandInReader.cbcMac(Misc.bytecat(16, key, key),
				Misc.bytecat(30, SERIAL.getBytes(), MfLink.hex(TRACK2 + "FFFFFFFFFFFFFF")));
		assertTrue(frame.endsWith(Misc.hex2asc(mac)));
		assertArrayEquals(new Object[] { "onTransStatusChange", 4 }, link.last("onTransStatusChange"));

		main.startGetCardNo();
		assertEquals("6222021234567890123", link.await("onBackCardNo")[1]);
		assertEquals("12345678", device.terminalId);
		// After the release the SDK no longer reports a connection, so the same app must be able
		// to take it up again.
		main.releaseDevice();
		assertFalse(Controler.posConnected());
		// the app takes the SDK again and connects
		link.serve();
		main = MposMain.getMposMain(RuntimeEnvironment.getApplication(), link.recorder(MposListener.class));
		main.conectionDevice(MfLink.found(), true);
		link.await("onDeviceConnected");
		assertEquals("MF20240001", main.getDeviceInfo().uid);
	}

	@Test
	public void chipCardGivesItsEmvFrameThenTakesThePayResult() throws Exception {
		MfStandInReader.Card ic = new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.ICCARD, TRACK2);
		// The chip card's AID is added to the reader's list before the card is shown.
		link.reader.aids.add(ic.aid);
		link.reader.present(ic);
		main.startPOS(KEY, SERIAL, 2500, CommEnum.TRANSTYPE.FUNC_SALE, 30);
		String frame = (String) link.await("onGetTrackData")[2];
		assertTrue(frame.startsWith("FC00"));
		// The amount 2500 passed to startPOS shows up as the twelve digits 000000002500 at the end
		// of this run.
		assertTrue(frame.contains("9F0206000000002500"));

		// The first pay result brings no onYJEMVError even after the card number is read; only the
		// second, with its other response, is refused.
		main.sendPayResult(true, "", MfLink.hex("8A023030"));
		main.startGetCardNo();
		link.await("onBackCardNo");
		assertNull(link.last("onYJEMVError"));
		main.sendPayResult(true, "", MfLink.hex("8A023035"));
		assertArrayEquals(new Object[] { "onYJEMVError", 5, "REFUSE" }, link.await("onYJEMVError"));

		// a host decline refuses the card even with an approving response code
		link.reader.present(ic);
		main.startPOS(KEY, SERIAL, 2500, CommEnum.TRANSTYPE.FUNC_SALE, 30);
		link.await("onGetTrackData");
		main.sendPayResult(false, "", MfLink.hex("8A023030"));
		assertArrayEquals(new Object[] { "onYJEMVError", 5, "REFUSE" }, link.await("onYJEMVError"));
	}

	@Test
	public void cancelEndsTheCardWait() throws Exception {
		// With the reader silent no card ever arrives, so the transaction stays waiting until it
		// is cancelled.
		link.reader.silent = true;
		long sent = link.sent.get();
		main.startPOS(KEY, SERIAL, 100, CommEnum.TRANSTYPE.FUNC_SALE, 30);
		// The sent count is taken before startPOS so awaitSent returns only once startPOS has
		// written to the link, and the cancel cannot come first.
		link.awaitSent(sent);
		assertEquals(1, main.cancelWaitForCard());
		link.await("onFlotCardCancer");
		assertNull(link.last("onYJEMVError"));
	}
}
