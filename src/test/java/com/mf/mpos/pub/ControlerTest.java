/*
 * Exercises Controler over a serial-port link whose reader is link.reader: key loading with and
 * without a check value, PIN and MAC results, AID management before EMV, and block-wise firmware
 * update. Expected cryptograms are computed here with MfStandInReader's des3, kcv and cbcMac under
 * MfLink's keys.
 */
package com.mf.mpos.pub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mf.mpos.MfLink;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.UpdatePosResult;
import com.mf.mpos.reader.MfStandInReader;
import com.mf.mpos.util.Misc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlerTest {
	MfLink link;

	@Before
	public void setUp() throws Exception {
		link = new MfLink().spp();
		assertTrue(link.call(() -> Controler.connectPos(MfLink.ADDR).bConnected));
	}

	@After
	public void tearDown() {
		link.close();
	}

	@Test
	public void keysLoadOnlyWithTheirCheckValueAndThenServePinAndMac() throws Exception {
		// m is MAIN encrypted under KEK, sent as two 8-byte halves. LoadMainKey leaves the reader
		// UNINIT, while LoadMainKey2 with the same arguments returns kcv(MAIN) and moves it to
		// INIT.
		byte[] m = MfStandInReader.des3(MfLink.KEK, MfLink.MAIN, true);
		assertFalse(link.call(() -> Controler.LoadMainKey(CommEnum.MAINKEYENCRYPT.KEK, CommEnum.KEYINDEX.INDEX0,
				CommEnum.MAINKEYTYPE.DOUBLE, Misc.getByteArray(m, 0, 8), Misc.getByteArray(m, 8, 8), new byte[4])).loadResult);
		assertEquals(CommEnum.POSSTATUS.UNINIT, link.call(() -> Controler.ReadPosInfo()).initStatus);
		assertArrayEquals(MfStandInReader.kcv(MfLink.MAIN), link.call(() -> Controler.LoadMainKey2(CommEnum.MAINKEYENCRYPT.KEK,
				CommEnum.KEYINDEX.INDEX0, CommEnum.MAINKEYTYPE.DOUBLE, Misc.getByteArray(m, 0, 8), Misc.getByteArray(m, 8, 8), new byte[4])).checkvalue);
		assertEquals(CommEnum.POSSTATUS.INIT, link.call(() -> Controler.ReadPosInfo()).initStatus);
		link.loadKeys();

		byte[] data = "0200 6222021234567890".getBytes();
		assertArrayEquals(MfStandInReader.cbcMac(MfLink.MAC, data), link.call(() -> Controler.CalMac(CommEnum.MACALG.UCB, data, data.length)).macvalue);
		byte[] ecb = new byte[8];
		// The data is 21 bytes ("0200 " plus 16 digits) and the loop reads 24 from getBytesFill8,
		// so three 8-byte blocks are XORed together and the result is encrypted under MAC.
		for (int i = 0; i < 24; i += 8)
			Misc.XorBytes(ecb, 0, Misc.getBytesFill8(data), i, 8);
		assertArrayEquals(MfStandInReader.des3(MfLink.MAC, ecb, true), link.call(() -> Controler.CalMac(CommEnum.MACALG.EBC, data, data.length)).macvalue);

		byte[] block = link.call(() -> Controler.CalPin("1234".getBytes(), "6222021234567890")).pinBlock;
		// Decrypting under PIN, then XORing out the PAN field (four zeros and the twelve digits
		// before the check digit), leaves length 04, the PIN 1234 and F padding.
		byte[] field = MfStandInReader.des3(MfLink.PIN, block, false);
		Misc.XorBytes(field, 0, MfLink.hex("0000202123456789"), 0, 8);
		assertEquals("041234FFFFFFFFFF", Misc.hex2asc(field));

		// With no PIN set on the reader, InputPin times out; once it holds 1234, the keyed block
		// must equal CalPin's for the same PIN and PAN.
		InputPinResult timeout = link.call(() -> Controler.InputPin((byte) 6, (byte) 30, "6222021234567890"));
		assertEquals(CommEnum.POSKEYTYPE.TIMEOUT, timeout.keyType);
		link.reader.pin = "1234";
		InputPinResult keyed = link.call(() -> Controler.InputPin((byte) 6, (byte) 30, "6222021234567890"));
		assertEquals(CommEnum.POSKEYTYPE.OK, keyed.keyType);
		assertArrayEquals(block, keyed.pinBlock);
	}

	@Test
	public void emvNeedsTheCardsAidAmongTheLoadedOnes() throws Exception {
		MfStandInReader.Card ic = new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.ICCARD, "6222021234567890D2512201");
		link.reader.present(ic);
		assertEquals(CommEnum.SWIPECARDTYPE.ICCARD, link.call(() -> Controler.OpenCardReader("", 100, 30, CommEnum.OPENCARDTYPE.IC, "")).cardType);
		// StartEmv fails until the card's AID is added as a 9F06 TLV, then reaches ONLINE, and
		// fails again after CLEAR.
		assertEquals(CommEnum.STARTEMVRESULT.FAIL, startEmv());
		link.call(() -> Controler.ICAidManage(CommEnum.ICAIDACTION.ADD, MfLink.hex("9F0608" + ic.aid)));
		assertEquals(CommEnum.STARTEMVRESULT.ONLINE, startEmv());
		link.call(() -> Controler.ICAidManage(CommEnum.ICAIDACTION.CLEAR, null));
		assertEquals(CommEnum.STARTEMVRESULT.FAIL, startEmv());
		// A magnetic-only open with just the chip card presented ends in TIMEOVER.
		assertEquals(CommEnum.SWIPECARDTYPE.TIMEOVER, link.call(() -> Controler.OpenCardReader("", 100, 30, CommEnum.OPENCARDTYPE.MAGCARD, "")).cardType);
	}

	CommEnum.STARTEMVRESULT startEmv() throws Exception {
		return link.call(() -> Controler.StartEmv(100, 0, CommEnum.TRANSTYPE.FUNC_SALE, CommEnum.ECASHPERMIT.FORBIT,
				CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES)).execResult;
	}

	@Test
	public void firmwareGoesInBlocksAndTheReaderChecksIt() throws Exception {
		// The first 15 bytes are a NUL-terminated version string, which the reader reports as
		// posVer after the update.
		byte[] image = new byte[2500];
		System.arraycopy("M60M-READER V2\0".getBytes(), 0, image, 0, 15);
		ByteArrayInputStream in = new ByteArrayInputStream(image);
		List<Integer> progress = new ArrayList<Integer>();
		UpdatePosResult r = link.call(() -> Controler.UpdatePos(new IUpdatePosProc() {
			@Override
			public void UpdateProcess(int total, int done) {
				progress.add(done);
			}

			@Override
			public int read(byte[] buf, int pos, int size) throws IOException {
				return in.read(buf, pos, size);
			}

			@Override
			public int totalsize() throws IOException {
				// available() falls as bytes are read, so it equals 2500 only before the first
				// read.
				return in.available();
			}
		}));
		assertTrue(r.getErrorMsg(), r.isComplete());
		// Progress arrives per 1024-byte block, the last one short.
		assertEquals("[1024, 2048, 2500]", progress.toString());
		assertEquals("M60M-READER V2", link.call(() -> Controler.ReadPosInfo2()).posVer);
	}
}
