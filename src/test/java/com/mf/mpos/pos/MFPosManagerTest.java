package com.mf.mpos.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mf.mpos.MfLink;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.reader.MfStandInReader;
import com.mf.mpos.util.Misc;
import com.mf.mpos.zfzf.entity.CardInfoEntity;
import com.mf.mpos.zfzf.entity.CardReadEntity;
import com.mf.mpos.zfzf.entity.DeviceInfoEntity;
import com.mf.mpos.zfzf.entity.EMVOnlineData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MFPosManagerTest {
	static final String TRACK2 = "6222021234567890123D25122011234567";
	MfLink link;
	MFPosManager pos;

	@Before
	public void setUp() throws Exception {
		link = new MfLink().spp();
		// The delegate is a recording proxy, so every answer lands in link.events under its method
		// name.
		pos = new MFPosManager(RuntimeEnvironment.getApplication(), link.recorder(PosManagerDelegate.class));
		pos.scanBlueDevice(10);
		// The scan result's argument must equal the device that found broadcast.
		assertEquals(MfLink.found(), link.last("onScannerResult")[1]);
		pos.connectBluetoothDevice(MfLink.ADDR);
		assertEquals("MF20240001", deviceInfo().sn);
		assertTrue(pos.isConnected());
	}

	@After
	public void tearDown() {
		link.close();
	}

	/** The argument of the delegate call that answers the PosManager call (already made). */
	Object await(String name) throws Exception {
		Object[] e = link.await(name);
		// A delegate call without arguments gives null; success calls are awaited only for their
		// name.
		return e.length > 1 ? e[1] : null;
	}

	DeviceInfoEntity deviceInfo() throws Exception {
		pos.getDeviceInfo();
		return (DeviceInfoEntity) await("onGetDeviceInfo");
	}

	static String hex(byte[] b) {
		return Misc.hex2asc(b);
	}

	@Test
	public void keysSessionKeyMacAndQrCode() throws Exception {
		pos.updateMasterKey(hex(MfLink.keyAndCheck(MfLink.KEK, MfLink.MAIN)));
		await("onUpdateMasterKeySuccess");
		String work = "";
		// Each key with its check is 20 bytes, or 40 hex digits, so the working key string is 80
		// digits: PIN first, then MAC.
		for (byte[] k : new byte[][] { MfLink.PIN, MfLink.MAC })
			work += hex(MfLink.keyAndCheck(MfLink.MAIN, k));
		pos.updateWorkingKey(work);
		await("onUpdateWorkingKeySuccess");
		assertArrayEquals(MfLink.MAC, link.reader.macKey);

		// an offset left empty fails, with no answer, and the next call still runs
		pos.getTransportSessionKey("");
		pos.getTransportSessionKey("0");
		// The answer is 20 bytes: the reader's track key under the main key in bytes 0-15, then
		// its check value in 16-19.
		byte[] session = MfLink.hex((String) await("onGetTransportSessionKey"));
		byte[] key = MfStandInReader.des3(MfLink.MAIN, Misc.getByteArray(session, 0, 16), false);
		assertArrayEquals(link.reader.trackKey, key);
		assertArrayEquals(MfStandInReader.kcv(key), Misc.getByteArray(session, 16, 4));

		// The hex 30323030 is the ASCII of 0200, so the MAC must match a CBC MAC over those four
		// bytes.
		pos.calculateMac("30323030");
		assertEquals(hex(MfStandInReader.cbcMac(MfLink.MAC, "0200".getBytes())), await("onGetCalcMacResult"));
		pos.generateQRCode(1, "https://pay.example/q/123");
		await("onGenerateQRCodeSuccess");
		// The QR payload reaches the reader unchanged.
		assertEquals("https://pay.example/q/123", link.reader.qrCode);
	}

	@Test
	public void chipCardIsReadWithTheAidAndCaKeyAddedThenWrittenBack() throws Exception {
		MfStandInReader.Card ic = new MfStandInReader.Card(CommEnum.SWIPECARDTYPE.ICCARD, TRACK2);
		link.reader.present(ic);
		pos.addAid("9F0608" + ic.aid);
		await("onAddAidSuccess");
		pos.addRid("9F0605A0000003339F220101");
		await("onAddRidSuccess");
		assertEquals(Arrays.asList(ic.aid), link.reader.aids);
		assertEquals(1, link.reader.publicKeys.size());

		CardReadEntity read = new CardReadEntity();
		read.amount = 4200;
		// Amount 4200 shows up in 9F02 as 000000004200; icData is hex, so its byte length is half
		// its string length.
		pos.readCard(read);
		CardInfoEntity card = (CardInfoEntity) await("onGetReadCardInfo");
		assertEquals(CommEnum.SWIPECARDTYPE.ICCARD.ordinal(), card.cardType);
		assertEquals("6222021234567890123", card.pan);
		assertEquals("01", card.panSn);
		HashMap<String, byte[]> tlv = Misc.tlv2Map(MfLink.hex(card.icData), card.icData.length() / 2);
		assertEquals("000000004200", hex(tlv.get("9F02")));
		pos.getCardNumber(0);
		assertEquals("6222021234567890123", link.last("onGetCardNumber")[1]);

		EMVOnlineData answer = new EMVOnlineData();
		answer.authRespCode = "00";
		answer.issuerData = "8A023030";
		// Write-back reports true for response code 00 and false for 05.
		pos.icCardWriteback(answer);
		assertEquals(true, await("onGetICCardWriteback"));
		answer.authRespCode = "05";
		answer.issuerData = "8A023035";
		pos.icCardWriteback(answer);
		assertEquals(false, await("onGetICCardWriteback"));
	}

	@Test
	public void firmwareGoesUpWithItsProgress() throws Exception {
		File image = File.createTempFile("firmware", ".bin");
		image.deleteOnExit();
		// A 2500-byte image whose first 9 bytes are the version the reader then reports; every
		// other byte is zero.
		byte[] data = new byte[2500];
		System.arraycopy("MP60 V3.0".getBytes(), 0, data, 0, 9);
		FileOutputStream out = new FileOutputStream(image);
		out.write(data);
		out.close();
		pos.updateFirmware(image.getPath());
		await("onUpdateFirmwareSuccess");
		assertEquals("MP60 V3.0", link.reader.posVer);
		// The upload reports progress three times, and the last report is 1.
		assertEquals(3, link.names().stream().filter("onUpdateFirmwareProcess"::equals).count());
		assertEquals(1f, link.last("onUpdateFirmwareProcess")[1]);
	}

	@Test
	public void cancelEndsTheCardWaitAndDisconnectEndsTheLink() throws Exception {
		// With silent set, the reader does not answer the card read, so only the cancel ends it;
		// awaitSent ensures the read has reached the reader first.
		link.reader.silent = true;
		long sent = link.sent.get();
		pos.readCard(new CardReadEntity());
		link.awaitSent(sent);
		pos.cancelTrade();
		link.reader.silent = false;
		// The link still answers after the cancel, and the abandoned read never produced card
		// info.
		assertEquals("MF20240001", deviceInfo().sn);
		assertFalse(link.names().contains("onGetReadCardInfo"));

		pos.disconnectDevice();
		// isConnected is polled up to 200 times at 10 ms intervals, since it may not turn false at
		// once.
		for (int i = 0; i < 200 && pos.isConnected(); i++)
			Thread.sleep(10);
		assertFalse(pos.isConnected());
	}
}
