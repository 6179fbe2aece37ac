/*
 * Runs BaseSwiper.StartCSwiper over a serial-port link against cards that link.reader presents,
 * and checks the SwiperInfo it builds for a chip card, a retried and encrypted swipe, and a
 * fallback from a failing chip.
 */
package com.mf.mpos.pub.swiper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mf.mpos.MfLink;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.reader.MfStandInReader;
import com.mf.mpos.util.Misc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BaseSwiperTest {
	/**
	 * The PAN comes before D, followed by expiry 2512 and service code 201, as the tests assert;
	 * 32 characters in all.
	 */
	static final String TRACK2 = "6222021234567890D251220112345678";
	MfLink link;
	BaseSwiper swiper;

	@Before
	public void setUp() throws Exception {
		link = new MfLink().spp();
		swiper = new BaseSwiper(link.recorder(ISwiperMsg.class));
		assertTrue(link.call(() -> Controler.connectPos(MfLink.ADDR).bConnected));
	}

	@After
	public void tearDown() {
		link.close();
	}

	SwiperInfo swipe(boolean trackencry) throws Exception {
		// The amount 2500 reappears in the 9F02 element as 000000002500.
		return link.call(() -> swiper.StartCSwiper(2500, CommEnum.TRANSTYPE.FUNC_SALE, 30, trackencry));
	}

	@Test
	public void icCardThenOnlineResponse() throws Exception {
		MfStandInReader.Card ic = new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.ICCARD, TRACK2);
		link.reader.aids.add(ic.aid);
		link.reader.present(ic);
		SwiperInfo info = swipe(false);
		assertEquals(Error.SUCC, info.result);
		assertTrue(info.isIcCard);
		assertEquals("6222021234567890", info.sPan);
		assertEquals(TRACK2, info.sTrack2);
		assertEquals(32, info.track2Len);
		assertEquals("2512", info.sExpData);
		assertEquals("01", info.pansn);
		assertEquals("000000002500", Misc.hex2asc(Misc.tlv2Map(info.tlvData, info.nDatalen).get("9F02")));
		// Idling delivers callbacks posted to the main thread, among them onShowMsg.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(link.names().contains("onShowMsg"));

		// The first online response succeeds and ends EMV with CMD_ENDEMV as the last command; a
		// second one on the ended transaction returns false.
		assertTrue(link.call(() -> swiper.EmvDealOnlineRsp(true, MfLink.hex("8A023030"))));
		assertEquals(Integer.valueOf(MessageSend.CMD_ENDEMV), link.reader.commands.get(link.reader.commands.size() - 1));
		assertFalse(link.call(() -> swiper.EmvDealOnlineRsp(true, MfLink.hex("8A023030"))));
	}

	@Test
	public void badSwipeIsRetriedAndTracksComeEncrypted() throws Exception {
		link.loadKeys();
		// The first presentation is a bad read, so StartCSwiper opens the reader again, which
		// makes two CMD_OPENCARDREADER commands.
		link.reader.present(new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.CHECKERR, TRACK2),
				new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.MAGCARD, TRACK2));
		SwiperInfo info = swipe(true);
		assertEquals(Error.SUCC, info.result);
		assertTrue(info.isMag);
		assertEquals("201", info.serviceCode);
		assertEquals(32, info.track2Len);
		// With trackencry set, sTrack2 is hex of the track encrypted under TRACK.
		assertArrayEquals(MfLink.hex(TRACK2), MfStandInReader.des3(MfLink.TRACK, MfLink.hex(info.sTrack2), false));
		assertEquals(2, Collections.frequency(link.reader.commands, MessageSend.CMD_OPENCARDREADER));
	}

	@Test
	public void unreadableChipFallsBackToTheStripe() throws Exception {
		MfStandInReader.Card ic = new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.ICCARD, TRACK2);
		// A failing chip makes the swiper fall back and read track 2 in clear from the stripe.
		ic.chipFails = true;
		link.reader.present(ic);
		SwiperInfo info = swipe(false);
		assertTrue(info.isFallBack);
		assertEquals(Error.SUCC, info.result);
		assertEquals(TRACK2, info.sTrack2);

		// With no card presented, the result combines SUCC with TIMEOVER.
		link.reader.present();
		assertEquals(Error.SWIPECARDTYPE(Error.SUCC, CommEnum.SWIPECARDTYPE.TIMEOVER), swipe(false).result);
	}
}
