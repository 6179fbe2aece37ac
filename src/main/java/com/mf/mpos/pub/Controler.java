package com.mf.mpos.pub;

import android.content.Context;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.message.comm.CommAudio;
import com.mf.mpos.message.comm.CommBlE;
import com.mf.mpos.message.comm.CommBluetooth;
import com.mf.mpos.message.comm.IComm;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.CalPinResult;
import com.mf.mpos.pub.result.CommResult;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.EndEmvResult;
import com.mf.mpos.pub.result.GetCSwiperKsnResult;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetEmvICDataResult;
import com.mf.mpos.pub.result.ICAidResult;
import com.mf.mpos.pub.result.ICPublicKeyResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.pub.result.UpdatePosResult;
import com.mf.mpos.util.Misc;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * The MF reader's API: each call is one exchange (UpdatePos several) with the reader over the link
 * of the connect mode, blocking until the reply comes, so it runs off the main thread. The request
 * and reply layouts are the ones MessageSend describes; each method's comment gives its data.
 */
public class Controler {

	public interface IControlerListener {
		void device_Plugin(String name);

		void device_Plugout(String name);
	}

	/** Never null: until one is set, events go to a listener that does nothing. */
	public static IControlerListener listener = new IControlerListener() {
		@Override
		public void device_Plugin(String name) {
		}

		@Override
		public void device_Plugout(String name) {
		}
	};

	public static Locale locale = Locale.getDefault();
	public static int s_nManufacturerID = 0;
	/**
	 * Null until Init runs, and again after Destory.
	 */
	static CommEnum.CONNECTMODE mode;

	/** Waits on the cardholder (card, keypad) get this long. */
	static final int CARD_TIMEOUT = 60000;

	public static void Init(Context ctx, CommEnum.CONNECTMODE connectmode) {
		Init(ctx, connectmode, 0);
	}

	/** A new mode replaces the link; the same mode keeps it, and its connection. */
	public static void Init(Context ctx, CommEnum.CONNECTMODE connectmode, int manufacturer) {
		s_nManufacturerID = manufacturer;
		MessageComm.s_appcontext = ctx.getApplicationContext();
		// The old link is destroyed before it is replaced, so its connection is closed and not
		// left open.
		if (MessageComm.getComm() == null || connectmode != mode) {
			if (MessageComm.getComm() != null)
				MessageComm.getComm().destory();
			IComm c;
			if (connectmode == CommEnum.CONNECTMODE.BLE)
				c = new CommBlE();
			else if (connectmode == CommEnum.CONNECTMODE.AUDIO)
				c = new CommAudio();
			else
				c = new CommBluetooth();
			c.init(ctx);
			MessageComm.setComm(c);
		}
		// Set even when the link is kept, so GetMode always reports the last Init.
		mode = connectmode;
	}

	public static CommEnum.CONNECTMODE GetMode() {
		return mode;
	}

	public static void Destory() {
		if (MessageComm.getComm() != null)
			MessageComm.getComm().destory();
		// Later calls find no link. connectPos then gives CONNFAIL, and posConnected gives false.
		MessageComm.setComm(null);
		mode = null;
	}

	public static String SDKVer() {
		return "MFSDK V1.0";
	}

	public static ConnectPosResult connectPos(String addr) {
		ConnectPosResult r = new ConnectPosResult();
		IComm c = MessageComm.getComm();
		// With no link (Init not called) the result is CONNFAIL, not an exception.
		r.bConnected = c != null && c.connect(addr);
		r.commResult = r.bConnected ? CommEnum.COMMRET.NOERROR : CommEnum.COMMRET.CONNFAIL;
		return r;
	}

	public static void disconnectPos() {
		if (MessageComm.getComm() != null)
			MessageComm.getComm().disconnect();
	}

	public static boolean posConnected() {
		return MessageComm.getComm() != null && MessageComm.getComm().isConnected();
	}

	/** Ends the exchange now waiting, which then returns COMMRET.CANCEL. */
	public static void CancelComm() {
		MessageComm.setcancel(true);
	}

	static MessageRecv exchange(MessageSend s, CommResult r) {
		return exchange(s, r, MessageComm.DEFAULT_TIMEOUT, null);
	}

	static MessageRecv exchange(MessageSend s, CommResult r, int timeout, ReadCardParam.onStepListener step) {
		MessageRecv m = MessageComm.blue_comm_prc(s, timeout, step);
		// commResult is set on every exchange. Callers read the reply only when ok(r) holds.
		r.commResult = m.getCommRet();
		return m;
	}

	static boolean ok(CommResult r) {
		return r.commResult == CommEnum.COMMRET.NOERROR;
	}

	/** A number as BCD digits in n bytes, as EMV amounts go. */
	static byte[] bcd(long value, int n) {
		// The value must fit in 2n digits. For example, bcd(1234, 6) formats "000000001234" and
		// gives 00 00 00 00 12 34.
		return Misc.asc2hex(String.format(Locale.US, "%0" + n * 2 + "d", value), n * 2, 0);
	}

	/** Ends the reader's card wait or EMV session. No data either way. */
	public static CommResult ResetPos() {
		CommResult r = new CommResult();
		exchange(new MessageSend(MessageSend.CMD_RESETPOS), r);
		return r;
	}

	public static ReadPosInfoResult ReadPosInfo() {
		return readPosInfo(1);
	}

	/** As ReadPosInfo, with the model and the custom information. */
	public static ReadPosInfoResult ReadPosInfo2() {
		return readPosInfo(2);
	}

	/**
	 * Asks with the level (1 or 2); the reply is battery level, LL serial number, LL firmware
	 * version, LL data version, the POSSTATUS, and at level 2 LL model and LL custom information.
	 */
	static ReadPosInfoResult readPosInfo(int level) {
		MessageSend s = new MessageSend(MessageSend.CMD_READPOSINFO);
		s.Add((byte) level);
		ReadPosInfoResult r = new ReadPosInfoResult();
		MessageRecv m = exchange(s, r);
		if (ok(r)) {
			r.btype = m.readByte();
			r.sn = m.readLLString(false);
			r.posVer = m.readLLString(false);
			r.dataVer = m.readLLString(false);
			// The status byte indexes values(), so a byte outside UNINIT/INIT throws.
			r.initStatus = CommEnum.POSSTATUS.values()[m.readByte()];
			if (level == 2) {
				r.model = m.readLLString(false);
				r.customInfo = m.readLLString(false);
			}
		}
		return r;
	}

	/** The reply is the same as CMD_GETKSN's for CMFSwiperController: 20 KSN characters, 16 PSAM. */
	public static GetCSwiperKsnResult GetCSwiperKsn() {
		GetCSwiperKsnResult r = new GetCSwiperKsnResult();
		MessageRecv m = exchange(new MessageSend(MessageSend.CMD_GETKSN), r);
		if (ok(r)) {
			// The KSN is read only to skip it, so that the PSAM id that follows can be reached.
			m.readString(20);
			r.padid = m.readString(16);
		}
		return r;
	}

	/** The reply is 7 BCD bytes, yyyyMMddHHmmss. */
	public static GetDateTimeResult GetDatetime() {
		GetDateTimeResult r = new GetDateTimeResult();
		MessageRecv m = exchange(new MessageSend(MessageSend.CMD_GETDATETIME), r);
		if (ok(r))
			r.datetime = Misc.hex2asc(m.readBytes(7));
		return r;
	}

	/** Sends datetime, yyyyMMddHHmmss, as 7 BCD bytes; timeout is in milliseconds. */
	public static CommResult SetDatetime(String datetime, int timeout) {
		MessageSend s = new MessageSend(MessageSend.CMD_SETDATETIME);
		// datetime must hold 14 digits, which pack into 7 bytes.
		s.Add(Misc.asc2hex(datetime, 14, 0));
		CommResult r = new CommResult();
		exchange(s, r, timeout, null);
		return r;
	}

	/**
	 * Waits up to timeout seconds for a card. Sends LL transaction name, amount (6 BCD bytes),
	 * timeout (1 byte), the OPENCARDTYPE and LL message; the reply is the SWIPECARDTYPE.
	 */
	public static OpenCardReaderResult OpenCardReader(String transName, long amount, int timeout,
			CommEnum.OPENCARDTYPE type, String msg) {
		MessageSend s = new MessageSend(MessageSend.CMD_OPENCARDREADER);
		s.AddLL(transName);
		s.Add(bcd(amount, 6));
		// The timeout goes as one byte, so it is capped at 255. A timeout of 300 is sent as 255.
		s.Add((byte) Math.min(timeout, 255));
		s.Add((byte) type.ordinal());
		s.AddLL(msg);
		OpenCardReaderResult r = new OpenCardReaderResult();
		// The link waits 5 s longer than the reader does, so the reader's own TIMEOVER reply
		// arrives first. A timeout of 60 waits 65000 ms.
		MessageRecv m = exchange(s, r, (Math.min(timeout, 255) + 5) * 1000, null);
		if (ok(r))
			r.cardType = CommEnum.SWIPECARDTYPE.values()[m.readByte()];
		return r;
	}

	/**
	 * Sends the READCARDTRACK and PANMASK; the reply is LL PAN, expiry (4 characters), service code
	 * (3 bytes), track 2 length, LL track 2, track 3 length, LL track 3, LL random data. Tracks are
	 * BCD, or ciphertext under the track key for READCARDTRACK.COMBINED; plain tracks are cut to
	 * their length.
	 */
	public static ReadMagcardResult ReadMagcard(CommEnum.READCARDTRACK track, CommEnum.PANMASK mask) {
		MessageSend s = new MessageSend(MessageSend.CMD_READMAGCARD);
		s.Add((byte) track.ordinal());
		s.Add((byte) mask.ordinal());
		ReadMagcardResult r = new ReadMagcardResult();
		MessageRecv m = exchange(s, r);
		if (ok(r)) {
			r.sPan = m.readLLString(false);
			r.sExpData = m.readString(4);
			r.serviceCode = m.readBytes(3);
			// & 0xFF keeps lengths from 128 to 255 from turning negative.
			r.track2Len = m.readByte() & 0xFF;
			r.sTrack2 = m.readLLString(true);
			r.track3Len = m.readByte() & 0xFF;
			r.sTrack3 = m.readLLString(true);
			r.randomdata = m.readLLString(true);
			// Only plain tracks are cut. Encrypted tracks are kept as received.
			if (track == CommEnum.READCARDTRACK.COMBINED_N) {
				// Math.min keeps a stated length longer than the string from running past its end.
				r.sTrack2 = Misc.StrSubString(r.sTrack2, 0, Math.min(r.track2Len, r.sTrack2.length()));
				r.sTrack3 = Misc.StrSubString(r.sTrack3, 0, Math.min(r.track3Len, r.sTrack3.length()));
			}
		}
		return r;
	}

	/**
	 * Starts EMV on the card found. Sends amount and other amount (6 BCD bytes each), then the
	 * TRANSTYPE, ECASHPERMIT, EMVEXECTYPE and FORCEONLINE; the reply is the STARTEMVRESULT.
	 */
	public static StartEmvResult StartEmv(long amount, long otherAmount, CommEnum.TRANSTYPE type,
			CommEnum.ECASHPERMIT ecash, CommEnum.EMVEXECTYPE exec, CommEnum.FORCEONLINE online) {
		MessageSend s = new MessageSend(MessageSend.CMD_STARTEMV);
		s.Add(bcd(amount, 6));
		s.Add(bcd(otherAmount, 6));
		s.Add((byte) type.ordinal());
		s.Add((byte) ecash.ordinal());
		s.Add((byte) exec.ordinal());
		s.Add((byte) online.ordinal());
		StartEmvResult r = new StartEmvResult();
		// The card may ask the cardholder for input, so this waits CARD_TIMEOUT rather than the
		// default.
		MessageRecv m = exchange(s, r, CARD_TIMEOUT, null);
		if (ok(r))
			r.execResult = CommEnum.STARTEMVRESULT.values()[m.readByte()];
		return r;
	}

	public static GetEmvDataResult GetEmvData(List<byte[]> tags) {
		return GetEmvData(tags, false);
	}

	/** All EMV data of the transaction StartEmv began, whose type it already knows. */
	public static GetEmvDataResult GetEmvData(CommEnum.TRANSTYPE type, boolean cardFields) {
		// type is not sent. Null tags asks the reader for all the data.
		return GetEmvData((List<byte[]>) null, cardFields);
	}

	/**
	 * Sends LL of the tags one after another (none for all); the reply is LL TLV data and LL
	 * random data. With cardFields the PAN, track 2, expiry and PAN sequence number are taken out of
	 * the TLV data as well.
	 */
	public static GetEmvDataResult GetEmvData(List<byte[]> tags, boolean cardFields) {
		MessageSend s = new MessageSend(MessageSend.CMD_GETEMVDATA);
		// joinTags(null) gives an empty array, so an LL of 0 asks for every tag.
		s.AddLL(joinTags(tags));
		GetEmvDataResult r = new GetEmvDataResult();
		MessageRecv m = exchange(s, r);
		if (ok(r)) {
			r.tlvData = m.readLLByte();
			r.nDatalen = r.tlvData.length;
			r.randomdata = m.readLLString(true);
			if (cardFields) {
				HashMap<String, byte[]> map = Misc.tlv2Map(r.tlvData, r.nDatalen);
				r.pan = Misc.removef(Misc.hex2asc(map.get("5A")));
				r.track2 = Misc.removef(Misc.hex2asc(map.get("57")));
				r.expiredate = Misc.hex2asc(map.get("5F24"));
				r.pansn = Misc.hex2asc(map.get("5F34"));
			}
		}
		return r;
	}

	static byte[] joinTags(List<byte[]> tags) {
		if (tags == null)
			return new byte[0];
		int size = 0;
		for (byte[] t : tags)
			size += t.length;
		// size is the exact total of the tag bytes, so the tags are joined with no gap or padding.
		return Misc.bytecat(size, tags.toArray(new byte[0][]));
	}

	/** The reply is LL tag 57, LL tag 5A, LL tag 5F34 and LL tag 5F24 of the card. */
	public static GetEmvICDataResult GetEmvICData() {
		GetEmvICDataResult r = new GetEmvICDataResult();
		MessageRecv m = exchange(new MessageSend(MessageSend.CMD_GETEMVICDATA), r);
		if (ok(r)) {
			r.TRACK2EQUDATA_57 = m.readLLByte();
			r.PAN_5A = m.readLLByte();
			r.PANSN_5F34 = m.readLLByte();
			r.APPEXPIREDATE_5F24 = m.readLLByte();
		}
		return r;
	}

	/**
	 * Sends whether the host approved (1 byte) and LL the first len bytes of the host's TLV data;
	 * the reply is the EMVDEALONLINERSP.
	 */
	public static EmvDealOnlineRspResult EmvDealOnlineRsp(boolean approved, byte[] data, int len) {
		MessageSend s = new MessageSend(MessageSend.CMD_EMVONLINERSP);
		s.Add((byte) (approved ? 1 : 0));
		// Only the first len bytes of data are sent.
		s.AddLL(Misc.getByteArray(data, 0, len));
		EmvDealOnlineRspResult r = new EmvDealOnlineRspResult();
		MessageRecv m = exchange(s, r, CARD_TIMEOUT, null);
		if (ok(r))
			r.authResult = CommEnum.EMVDEALONLINERSP.values()[m.readByte()];
		return r;
	}

	public static EndEmvResult EndEmv() {
		EndEmvResult r = new EndEmvResult();
		exchange(new MessageSend(MessageSend.CMD_ENDEMV), r);
		return r;
	}

	/**
	 * The whole read in one command: sends amount (6 BCD bytes), TRANSTYPE, LL transaction name,
	 * whether to ask for the PIN (1 byte), LL of the tags and LL serial number. The reader sends
	 * CMD_STEP frames meanwhile; the reply is ReadCardResult's tagged fields.
	 */
	public static ReadCardResult ReadCard(ReadCardParam p) {
		MessageSend s = new MessageSend(MessageSend.CMD_READCARD);
		s.Add(bcd(p.getAmount(), 6));
		s.Add((byte) p.getTransType().ordinal());
		s.AddLL(p.getTransName());
		s.Add((byte) (p.isPinInput() ? 1 : 0));
		s.AddLL(joinTags(p.getTags()));
		s.AddLL(p.getLsh());
		ReadCardResult r = new ReadCardResult();
		// The step listener gets the CMD_STEP frames while this waits.
		r.loadFromMessageRecv(exchange(s, r, CARD_TIMEOUT, p.getOnSteplistener()));
		return r;
	}

	/** Sends the MACALG and LL the first len bytes of data; the reply is 8 bytes MAC, 8 random. */
	public static CalMacResult CalMac(CommEnum.MACALG alg, byte[] data, int len) {
		MessageSend s = new MessageSend(MessageSend.CMD_CALMAC);
		s.Add((byte) alg.ordinal());
		s.AddLL(Misc.getByteArray(data, 0, len));
		CalMacResult r = new CalMacResult();
		MessageRecv m = exchange(s, r);
		if (ok(r)) {
			r.macvalue = m.readBytes(8);
			r.macrandom = m.readBytes(8);
		}
		return r;
	}

	/** Sends LL PIN digits and LL PAN; the reply is the 8-byte PIN block under the PIN key. */
	public static CalPinResult CalPin(byte[] pin, String pan) {
		MessageSend s = new MessageSend(MessageSend.CMD_CALPIN);
		s.AddLL(pin);
		s.AddLL(pan);
		CalPinResult r = new CalPinResult();
		MessageRecv m = exchange(s, r);
		if (ok(r))
			r.pinBlock = m.readBytes(8);
		return r;
	}

	/**
	 * The cardholder keys the PIN on the reader. Sends maximum length, timeout in seconds and LL
	 * PAN; the reply is the POSKEYTYPE, the PIN length and the 8-byte PIN block.
	 */
	public static InputPinResult InputPin(byte maxLen, byte timeout, String pan) {
		MessageSend s = new MessageSend(MessageSend.CMD_INPUTPIN);
		s.Add(maxLen);
		s.Add(timeout);
		s.AddLL(pan);
		InputPinResult r = new InputPinResult();
		// The timeout byte is read unsigned: (byte) 200 waits 205000 ms, not a negative time.
		MessageRecv m = exchange(s, r, ((timeout & 0xFF) + 5) * 1000, null);
		if (ok(r)) {
			r.keyType = CommEnum.POSKEYTYPE.values()[m.readByte()];
			r.pwdLen = m.readByte();
			r.pinBlock = m.readBytes(8);
		}
		return r;
	}

	/** Loads a main key whose check value the reader verifies against kcv. */
	public static LoadMainKeyResult LoadMainKey(CommEnum.MAINKEYENCRYPT enc, CommEnum.KEYINDEX index,
			CommEnum.MAINKEYTYPE type, byte[] key1, byte[] key2, byte[] kcv) {
		return loadMainKey(true, enc, index, type, key1, key2, kcv);
	}

	/** Loads a main key without a check; the reply gives its check value. */
	public static LoadMainKeyResult LoadMainKey2(CommEnum.MAINKEYENCRYPT enc, CommEnum.KEYINDEX index,
			CommEnum.MAINKEYTYPE type, byte[] key1, byte[] key2, byte[] kcv) {
		return loadMainKey(false, enc, index, type, key1, key2, kcv);
	}

	/**
	 * Sends verify (1 byte), MAINKEYENCRYPT, KEYINDEX, MAINKEYTYPE, the two key halves (8 bytes
	 * each) and the check value (4 bytes); the reply is a status (0 loaded) and the check value.
	 */
	static LoadMainKeyResult loadMainKey(boolean verify, CommEnum.MAINKEYENCRYPT enc, CommEnum.KEYINDEX index,
			CommEnum.MAINKEYTYPE type, byte[] key1, byte[] key2, byte[] kcv) {
		MessageSend s = new MessageSend(MessageSend.CMD_LOADMAINKEY);
		// 1 makes the reader check the key against kcv. LoadMainKey2 sends 0 and reads the check
		// value back.
		s.Add((byte) (verify ? 1 : 0));
		s.Add((byte) enc.ordinal());
		s.Add((byte) index.ordinal());
		s.Add((byte) type.ordinal());
		// Each field has a fixed width: 8, 8 and 4 bytes, whatever the length of the arrays given.
		s.Add(Misc.getByteArray(key1, 0, 8));
		s.Add(Misc.getByteArray(key2, 0, 8));
		s.Add(Misc.getByteArray(kcv, 0, 4));
		LoadMainKeyResult r = new LoadMainKeyResult();
		MessageRecv m = exchange(s, r);
		if (ok(r)) {
			r.loadResult = m.readByte() == 0;
			r.checkvalue = m.readBytes(4);
		}
		return r;
	}

	/**
	 * Loads a work key under the main key of index; keyType 1 is the PIN key, 2 the MAC key, 3 the
	 * track key. Sends KEYINDEX, WORKKEYTYPE, keyType, the two halves (8 bytes each, the second unused
	 * for SIGNALE) and the check value (4 bytes); the reply is a status, 0 when the check matched.
	 */
	public static LoadWorkKeyResult LoadWorkKey2(CommEnum.KEYINDEX index, CommEnum.WORKKEYTYPE type,
			byte keyType, byte[] key1, byte[] key2, byte[] kcv) {
		MessageSend s = new MessageSend(MessageSend.CMD_LOADWORKKEY);
		s.Add((byte) index.ordinal());
		s.Add((byte) type.ordinal());
		s.Add(keyType);
		s.Add(Misc.getByteArray(key1, 0, 8));
		// The second half is sent even for SIGNALE, so the layout stays the same.
		s.Add(Misc.getByteArray(key2, 0, 8));
		s.Add(Misc.getByteArray(kcv, 0, 4));
		LoadWorkKeyResult r = new LoadWorkKeyResult();
		MessageRecv m = exchange(s, r);
		if (ok(r))
			r.loadResult = m.readByte() == 0;
		return r;
	}

	/** Sends the ICAIDACTION and LL the AID parameters (TLV, the AID in 9F06). */
	public static ICAidResult ICAidManage(CommEnum.ICAIDACTION action, byte[] data) {
		return manage(MessageSend.CMD_AIDMANAGE, action, data, new ICAidResult());
	}

	/** Sends the ICPUBLICKEYACTION and LL the key parameters (TLV, RID 9F06 and index 9F22). */
	public static ICPublicKeyResult ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION action, byte[] data) {
		return manage(MessageSend.CMD_PUBKEYMANAGE, action, data, new ICPublicKeyResult());
	}

	/**
	 * Only commResult is filled. Any reply data is not read.
	 */
	static <T extends CommResult> T manage(int cmd, Enum<?> action, byte[] data, T r) {
		MessageSend s = new MessageSend(cmd);
		s.Add((byte) action.ordinal());
		s.AddLL(data);
		exchange(s, r);
		return r;
	}

	/**
	 * Sends the firmware in three steps of CMD_UPDATEPOS, each first byte naming the step: 0 and
	 * the total size (4 bytes); 1, the offset (4 bytes) and LL a block of up to 1024 bytes, as often
	 * as needed; 2 and the CRC-32 of the image (4 bytes). Each reply is UPDATERESCODE and
	 * UPDATESTATUS; the last adds 1 when the CRC matched and LL information on the new firmware.
	 */
	public static UpdatePosResult UpdatePos(IUpdatePosProc proc) {
		UpdatePosResult r = new UpdatePosResult();
		try {
			int total = proc.totalsize();
			MessageSend s = new MessageSend(MessageSend.CMD_UPDATEPOS);
			s.Add((byte) 0);
			s.Add(total);
			// The reader must accept step 0 before any block is sent.
			if (!updateStep(r, exchange(s, r)))
				return r;
			CRC32 crc = new CRC32();
			byte[] buf = new byte[1024];
			int done = 0;
			int n;
			// Each read asks for no more than what remains. A read of 0 or less ends the loop
			// early, and step 2 still goes with the CRC of what was sent.
			while (done < total && (n = proc.read(buf, 0, Math.min(buf.length, total - done))) > 0) {
				// The CRC covers exactly the bytes sent, in order, so the reader's check matches
				// only a full, unchanged image.
				crc.update(buf, 0, n);
				s = new MessageSend(MessageSend.CMD_UPDATEPOS);
				s.Add((byte) 1);
				s.Add(done);
				s.AddLL(Misc.getByteArray(buf, 0, n));
				if (!updateStep(r, exchange(s, r)))
					return r;
				// done moves on only after the reader accepts the block. With total 2500, the
				// blocks go at offsets 0, 1024 and 2048, with 1024, 1024 and 452 bytes.
				done += n;
				proc.UpdateProcess(total, done);
			}
			s = new MessageSend(MessageSend.CMD_UPDATEPOS);
			s.Add((byte) 2);
			// getValue is an unsigned long. The cast keeps its low 32 bits for the 4-byte field.
			s.Add((int) crc.getValue());
			MessageRecv m = exchange(s, r);
			if (updateStep(r, m)) {
				r.bUpdateSucc = m.readByte() == 1;
				r.info = m.readLLByte();
			}
		} catch (IOException e) {
			// An IOException from reading the image counts as OTHERERR. Nothing more is sent.
			r.commResult = CommEnum.COMMRET.OTHERERR;
		}
		return r;
	}

	static boolean updateStep(UpdatePosResult r, MessageRecv m) {
		// On a failed exchange, rescode and resstatus keep their earlier values.
		if (!ok(r))
			return false;
		r.rescode = CommEnum.UPDATERESCODE.values()[m.readByte()];
		r.resstatus = CommEnum.UPDATESTATUS.values()[m.readByte()];
		return r.rescode == CommEnum.UPDATERESCODE.SUCC;
	}

	/** The expiry as YYMM: the first four digits of expData, else the four after track 2's separator. */
	public static String Track2Expiredate(String expData, String track2) {
		if (expData != null && expData.length() >= 4)
			return expData.substring(0, 4);
		if (track2 != null) {
			// 'D' separates the fields of track 2 written as hex digits, '=' in the character
			// form. For example, "1234D2512101" gives "2512".
			int i = track2.indexOf('D');
			if (i < 0)
				i = track2.indexOf('=');
			if (i >= 0 && track2.length() >= i + 5)
				return track2.substring(i + 1, i + 5);
		}
		// When neither source gives four digits, expData comes back as it is, possibly null or
		// short.
		return expData;
	}
}
