/*
 * Drives CMFSwiperController through MfLink against an MfStandInReader: magnetic and chip reads
 * over Bluetooth, a chip read with loaded keys, PIN, MAC and online result, a connection over the
 * audio jack, a cancel and a timeout with a reader that does not answer, and a dropped socket.
 * Each test gets a new link in setUp and closes it in tearDown, since Controler's state is static.
 * Blocking SDK calls run through link.call on the link's one worker thread, and results are read
 * back from the recorded listener calls by name.
 */
package com.mf.mpos.jf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mf.mpos.MfLink;
import com.mf.mpos.message.MfTransportTest;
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
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class CMFSwiperControllerTest {
	/**
	 * The PAN is the 19 digits before D and the expiry the 4 after it, which d[8] and d[9] are
	 * checked against.
	 */
	static final String TRACK2 = "6222021234567890123D25122011234567";
	MfLink link;
	CMFSwiperController controller;

	@Before
	public void setUp() throws Exception {
		link = new MfLink().spp();
		controller = new CMFSwiperController(RuntimeEnvironment.getApplication(), link.recorder(CMFSwiperStateChangedListener.class));
	}

	@After
	public void tearDown() {
		link.close();
	}

	boolean connect() throws Exception {
		return link.call(() -> controller.connectBluetoothDevice(0, MfLink.ADDR));
	}

	/**
	 * The "000123" and "0102030405060708" passed here come back in the MAC and PIN checks; the
	 * assertions after swipe read link.last directly, so they count on the callbacks being
	 * recorded before startCSwiper returns.
	 */
	void swipe(String amount) throws Exception {
		controller.setAmount(amount, "", "156", CommEnum.TRANSTYPE.FUNC_SALE);
		link.call(() -> {
			controller.startCSwiper(0, "000123".getBytes(), "0102030405060708".getBytes(), 30);
			return null;
		});
	}

	@Test
	public void messagePathReadsMagneticAndIcCards() throws Exception {
		link.reader.posVer = "MP60 V2.1";
		assertTrue(connect());
		assertEquals("onDevicePlugged", link.names().get(0));
		assertEquals("FFFF9876543210E000011122334455667788", link.call(() -> controller.getCSwiperKsn()));

		link.reader.present(new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.MAGCARD, TRACK2));
		swipe("1000");
		Object[] d = link.last("onDecodeCompleted");
		// TRACK2 has 34 hex digits; 14 F's pad it to 48, that is 24 bytes, the 0x18 expected in
		// d[5].
		String tracks = TRACK2 + "FFFFFFFFFFFFFF";
		assertEquals(tracks, d[3]);
		assertEquals(0x18, d[5]);
		assertEquals("6222021234567890123", d[8]);
		assertEquals("2512", d[9]);
		assertEquals("0", d[11]);
		byte[] key = MfLink.hex("0102030405060708");
		// The key is the 8 bytes of swipe's last argument repeated to 16, and the data is the 6
		// ASCII bytes "000123" plus the 24 track bytes, 30 in all.
		byte[] mac = MfStandInReader.cbcMac(Misc.bytecat(16, key, key), Misc.bytecat(30, "000123".getBytes(), MfLink.hex(tracks)));
		assertEquals(Misc.hex2asc(mac), d[12]);

		MfStandInReader.Card ic = new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.ICCARD, TRACK2);
		link.reader.aids.add(ic.aid);
		link.reader.present(ic);
		swipe("2500");
		d = link.last("onDecodeCompleted");
		assertEquals("1", d[11]);
		assertEquals(true, d[14]);
		assertEquals("01", d[16]);
		HashMap<String, byte[]> tlv = Misc.tlv2Map(MfLink.hex((String) d[13]), ((String) d[13]).length() / 2);
		assertEquals("000000002500", Misc.hex2asc(tlv.get("9F02")));
		assertEquals("80", Misc.hex2asc(tlv.get("9F27")));
		byte[] in = new byte[0];
		// The expected 9F26 is a CBC MAC under the card's acKey over these tags' values joined in
		// exactly this order.
		for (String t : new String[] { "9F02", "9F03", "9F1A", "95", "5F2A", "9A", "9C", "9F37", "82", "9F36", "9F27" })
			in = Misc.bytecat(in.length + tlv.get(t).length, in, tlv.get(t));
		assertArrayEquals(MfStandInReader.cbcMac(ic.acKey, in), tlv.get("9F26"));
		assertTrue(link.names().containsAll(java.util.Arrays.asList("onWaitingForCardSwipe", "onDetectIcc", "onDecodingStart")));

		// With no card presented, the swipe ends with onTimeout as the last call.
		link.reader.present();
		swipe("100");
		assertEquals("onTimeout", link.names().get(link.names().size() - 1));

		link.call(() -> {
			controller.restartCSwiper();
			return null;
		});
		// restartCSwiper is checked only through the last command code the reader received.
		assertEquals(Integer.valueOf(0x1A02), link.reader.commands.get(link.reader.commands.size() - 1));
		controller.disconnectBT();
		assertTrue(!controller.isDevicePresent());
	}

	@Test
	public void readCardPathWithPinMacAndOnlineResponse() throws Exception {
		assertTrue(connect());
		link.loadKeys();
		link.reader.pin = "123456";
		MfStandInReader.Card ic = new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.ICCARD, TRACK2);
		link.reader.aids.add(ic.aid);
		link.reader.present(ic);
		swipe("3000");
		assertTrue(link.names().containsAll(java.util.Arrays.asList("onWaitingForCardSwipe", "onDetectIcc")));
		Object[] d = link.last("onDecodeCompleted");
		String track2 = (String) d[3];
		String random = (String) d[7];
		String ksn = (String) d[2];
		assertEquals("FFFF9876543210E000011122334455667788", ksn);
		assertArrayEquals(MfLink.hex(TRACK2 + "FFFFFFFFFFFFFF"), MfStandInReader.des3(MfLink.TRACK, MfLink.hex(track2), false));
		assertEquals("6222021234567890123", d[8]);
		assertEquals("1", d[11]);
		// The MAC input is the encrypted track, the random, the KSN and the ASCII bytes of
		// "0102030405060708" in hex; d[12] keeps the MAC's first 8 hex digits followed by the
		// random's first 8.
		String in = track2 + random + ksn + "30313032303330343035303630373038";
		byte[] mac = MfStandInReader.cbcMac(MfLink.MAC, MfLink.hex(in));
		assertEquals(Misc.hex2asc(mac).substring(0, 8) + random.substring(0, 8), d[12]);
		String pinField = (String) d[15];
		assertEquals(random + "FF000123", pinField.substring(16));
		byte[] block = MfStandInReader.des3(MfLink.PIN, MfLink.hex(pinField.substring(0, 16)), false);
		// Exclusive-or with 0000 and the 12 PAN digits before the check digit, 123456789012,
		// removes the PAN part and leaves the length 6, the PIN 123456 and F padding.
		Misc.XorBytes(block, 0, MfLink.hex("0000123456789012"), 0, 8);
		assertEquals("06123456FFFFFFFF", Misc.hex2asc(block));

		// The first result gives onICResponse 0; the second, with other response bytes, gives 1
		// and an onError with code 5 and REFUSE.
		link.call(() -> {
			controller.sendOnlineProcessResult("8A023030");
			return null;
		});
		assertEquals(0, link.last("onICResponse")[1]);
		link.call(() -> {
			controller.sendOnlineProcessResult("8A023035");
			return null;
		});
		assertEquals(1, link.last("onICResponse")[1]);
		assertArrayEquals(new Object[] { "onError", 5, "REFUSE" }, link.last("onError"));
	}

	@Test
	@Config(shadows = MfTransportTest.ShadowLineOut.class)
	public void audioJackConnectThenSwipe() throws Exception {
		link.reader.posVer = "MP60 V2.1";
		// The jack is plugged and the headset broadcast is delivered by idling the main looper,
		// all before connectCSwiper.
		MfTransportTest.plugJack(link.reader);
		Controler.Init(RuntimeEnvironment.getApplication(), CommEnum.CONNECTMODE.AUDIO);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(link.call(() -> controller.connectCSwiper()));
		link.reader.present(new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.MAGCARD, TRACK2));
		swipe("1000");
		assertNotNull(link.last("onDecodeCompleted"));
	}

	@Test
	public void silentReaderIsCancelledByStopThenTimesOut() throws Exception {
		assertTrue(connect());
		link.reader.silent = true;
		// Taking the byte count first lets awaitSent wait until the KSN request has reached the
		// reader, so stopCSwiper cancels that exchange instead of arriving before it.
		long sent = link.sent.get();
		Future<String> ksn = link.submit(() -> controller.getCSwiperKsn());
		link.awaitSent(sent);
		controller.stopCSwiper();
		// The cancelled call returns an empty KSN and reports onError 1 with the CANCEL text.
		assertEquals("", ksn.get());
		assertArrayEquals(new Object[] { "onError", 1, CommEnum.COMMRET.CANCEL.toDisplayName() }, link.last("onError"));

		// Without a cancel, the same silent reader ends the call in TIMEOUT, again with an empty
		// KSN.
		assertEquals("", link.call(() -> controller.getCSwiperKsn()));
		assertArrayEquals(new Object[] { "onError", 1, CommEnum.COMMRET.TIMEOUT.toDisplayName() }, link.last("onError"));
	}

	@Test
	public void droppedLinkReportsUnplug() throws Exception {
		assertTrue(connect());
		// Closing the feeder ends the stream the phone reads from; the loop then waits up to 250 ×
		// 20 ms, 5 s, for onDeviceUnplugged.
		link.socket.getInputStreamFeeder().close();
		// the read thread marks the link down before it tells the listener
		for (int i = 0; i < 250 && !link.names().contains("onDeviceUnplugged"); i++)
			Thread.sleep(20);
		assertTrue(!controller.isDevicePresent());
		assertEquals("onDeviceUnplugged", link.names().get(link.names().size() - 1));
	}
}
