package com.mf.mpos.reader;

import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.EmvTlvData;
import com.mf.mpos.util.Misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the MF card reader, the device itself (not rebuilt). It reads the frames the SDK
 * sends (layout and codes in MessageSend, whose codec it shares) and answers each from the card,
 * keys and KSN the test gives it: tracks are encrypted with the loaded track key, PIN blocks and
 * MACs computed with the loaded work keys, application cryptograms with the card's key.
 *
 * <p>The link is the test's: feed() takes the bytes the phone sent and returns the bytes of the
 * answer; serve() runs it over a stream pair (an SPP socket); MfStandInAudio puts it behind the
 * audio jack. Its choices where the SDK fixes nothing are said where they are made.
 */
public class MfStandInReader {

	/** A card the cardholder presents; kind is how the reader finds it. */
	public static class Card {
		public final CommEnum.SWIPECARDTYPE kind;
		/** PAN 'D' YYMM service code and discretionary data. */
		public final String track2;
		public String track3;
		public String aid = "A000000333010101";
		public String label = "PBOC DEBIT";
		public String panSn = "01";
		/** The card's key for application cryptograms (double-length DES). */
		public byte[] acKey = Misc.asc2hex("0123456789ABCDEFFEDCBA9876543210", 32, 0);
		/** Its chip cannot be read, so EMV ends in FALLBACK. */
		public boolean chipFails;

		public Card(CommEnum.SWIPECARDTYPE kind, String track2) {
			this.kind = kind;
			this.track2 = track2;
		}

		public String pan() {
			return track2.substring(0, track2.indexOf('D'));
		}

		/** YYMM */
		public String expiry() {
			int d = track2.indexOf('D');
			return track2.substring(d + 1, d + 5);
		}

		public String serviceCode() {
			int d = track2.indexOf('D');
			return track2.substring(d + 5, d + 8);
		}
	}

	public String sn = "MF20240001";
	public String posVer = "M60M-READER V1.0";
	public String dataVer = "20240101";
	public String model = "MP60";
	public String customInfo = "standin";
	public int battery = 4;
	/** 20 characters, then the 16-character PSAM number. */
	public String ksn = "FFFF9876543210E00001";
	public String psam = "1122334455667788";
	/** Under these the main key arrives for MAINKEYENCRYPT KEK and KEK_FIXED. */
	public byte[] kek = new byte[16];
	public byte[] fixedKek = new byte[16];
	/** What the cardholder keys on the keypad; null lets the keypad time out, "" is cancel. */
	public String pin;
	/** When set, the reader takes no more frames. */
	public volatile boolean silent;

	public final byte[][] mainKeys = new byte[CommEnum.KEYINDEX.values().length][];
	public byte[] pinKey, macKey, trackKey;
	/** The QR code content on the screen. */
	public String qrCode;
	public final List<String> aids = new ArrayList<String>();
	public final List<byte[]> publicKeys = new ArrayList<byte[]>();
	public final byte[] params = new byte[1024];
	public final List<Integer> commands = new ArrayList<Integer>();
	/** The amount the last card wait was asked to show. */
	public long waitAmount;

	final ArrayDeque<Card> cards = new ArrayDeque<Card>();
	Card current;
	Map<String, byte[]> emv;
	int atc = 0;
	int sequence = 0;
	long clockOffset = 0;
	byte[] random = new byte[8];
	ByteArrayOutputStream firmware;
	final SecureRandom rnd = new SecureRandom();
	byte[] in = new byte[0];

	/** The cards come one per card wait, in order; the last stays. */
	public synchronized void present(Card... c) {
		cards.clear();
		for (Card card : c)
			cards.add(card);
	}

	/** Takes the phone's bytes; returns the answer to every whole frame among them. */
	public synchronized byte[] feed(byte[] bytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (silent)
			return out.toByteArray();
		in = Misc.bytecat(in.length + bytes.length, in, bytes);
		int n;
		while ((n = MessageRecv.frameLength(in, in.length)) != 0) {
			if (n > 0) {
				MessageRecv req = MessageRecv.parse(in, n);
				commands.add(req.getCmd());
				MessageSend rsp = new MessageSend(req.getCmd());
				try {
					handle(req, rsp, out);
				} catch (GeneralSecurityException e) {
					throw new IllegalStateException(e);
				}
				byte[] f = rsp.pack();
				out.write(f, 0, f.length);
			} else {
				n = 1;
			}
			in = Misc.getByteArray(in, n);
		}
		return out.toByteArray();
	}

	/** Answers over a stream pair until the phone's side closes. */
	public Thread serve(final InputStream fromPhone, final OutputStream toPhone) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] b = new byte[512];
				try {
					int n;
					while ((n = fromPhone.read(b)) > 0) {
						toPhone.write(feed(Misc.getByteArray(b, 0, n)));
						toPhone.flush();
					}
				} catch (IOException e) {
					// the phone closed the link
				}
			}
		}, "MfStandInReader");
		t.setDaemon(true);
		t.start();
		return t;
	}

	void handle(MessageRecv q, MessageSend r, ByteArrayOutputStream out) throws GeneralSecurityException {
		switch (q.getCmd()) {
		case MessageSend.CMD_READPOSINFO: {
			int level = q.readByte();
			r.Add((byte) battery);
			r.AddLL(sn);
			r.AddLL(posVer);
			r.AddLL(dataVer);
			r.Add((byte) (mainKeys[0] != null ? CommEnum.POSSTATUS.INIT : CommEnum.POSSTATUS.UNINIT).ordinal());
			if (level == 2) {
				r.AddLL(model);
				r.AddLL(customInfo);
			}
			break;
		}
		case MessageSend.CMD_RESETPOS:
			emv = null;
			break;
		case MessageSend.CMD_ENDEMV:
			// most callers end EMV once the card is read and hand on the host's answer after it;
			// the transaction stays for that answer until the next card wait or a reset
			break;
		case MessageSend.CMD_GETDATETIME:
			r.Add(Misc.asc2hex(clock("yyyyMMddHHmmss"), 14, 0));
			break;
		case MessageSend.CMD_SETDATETIME:
			try {
				Date d = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(Misc.hex2asc(q.readBytes(7)));
				clockOffset = d.getTime() - System.currentTimeMillis();
			} catch (java.text.ParseException e) {
				throw new GeneralSecurityException(e);
			}
			break;
		case MessageSend.CMD_OPENCARDREADER: {
			q.readLLByte();
			waitAmount = Long.parseLong(Misc.hex2asc(q.readBytes(6)));
			q.readBytes(1);
			r.Add((byte) waitCard(CommEnum.OPENCARDTYPE.values()[q.readByte()]).ordinal());
			break;
		}
		case MessageSend.CMD_READMAGCARD: {
			boolean plain = q.readByte() == CommEnum.READCARDTRACK.COMBINED_N.ordinal();
			Card c = magCard();
			newRandom();
			r.AddLL(c == null ? "" : c.pan());
			r.Add(c == null ? "0000" : c.expiry());
			r.Add(c == null ? "000" : c.serviceCode());
			r.Add((byte) (c == null ? 0 : c.track2.length()));
			r.AddLL(c == null ? null : track(c.track2, plain ? null : trackKey));
			r.Add((byte) (c == null || c.track3 == null ? 0 : c.track3.length()));
			r.AddLL(c == null || c.track3 == null ? null : track(c.track3, plain ? null : trackKey));
			r.AddLL(random);
			break;
		}
		case MessageSend.CMD_STARTEMV: {
			long amount = Long.parseLong(Misc.hex2asc(q.readBytes(6)));
			long other = Long.parseLong(Misc.hex2asc(q.readBytes(6)));
			int type = q.readByte();
			q.readBytes(2);
			boolean online = q.readByte() == CommEnum.FORCEONLINE.YES.ordinal();
			r.Add((byte) startEmv(amount, other, type, online).ordinal());
			break;
		}
		case MessageSend.CMD_GETEMVDATA:
			r.AddLL(emvTlv(q.readLLByte()));
			r.AddLL(random);
			break;
		case MessageSend.CMD_GETEMVICDATA:
			for (String tag : new String[] { "57", "5A", "5F34", "5F24" })
				r.AddLL(emv == null ? null : emv.get(tag));
			break;
		case MessageSend.CMD_EMVONLINERSP: {
			boolean approved = q.readByte() == 1;
			HashMap<String, byte[]> host = tlv(q.readLLByte());
			byte[] arc = host.get("8A");
			// only a card that asked to go online (ARQC) takes the host's answer, once; an
			// authorisation response code other than "00" declines, whatever the flag says
			boolean online = emv != null && emv.get("9F27")[0] == (byte) 0x80;
			boolean accept = online && approved && (arc == null || "00".equals(new String(arc)));
			if (online)
				cryptogram(accept ? 0x40 : 0x00);
			r.Add((byte) (accept ? CommEnum.EMVDEALONLINERSP.SUCC : CommEnum.EMVDEALONLINERSP.REFUSE).ordinal());
			break;
		}
		case MessageSend.CMD_READCARD:
			readCard(q, r, out);
			break;
		case MessageSend.CMD_CALMAC: {
			int alg = q.readByte();
			byte[] data = q.readLLByte();
			if (alg == CommEnum.MACALG.ENCRYPTION_MAC_X99.ordinal()) {
				// the MAC and the random data as text: 8 hex digits of each
				r.Add(Misc.hex2asc(cbcMac(macKey, data)).substring(0, 8));
				r.Add(Misc.hex2asc(random).substring(0, 8));
			} else {
				r.Add(alg == CommEnum.MACALG.EBC.ordinal() ? ecbMac(macKey, data) : cbcMac(macKey, data));
				r.Add(random);
			}
			break;
		}
		case MessageSend.CMD_CALPIN: {
			String digits = Misc.BytesToStr(q.readLLByte());
			r.Add(pinBlock(digits, q.readLLString(false)));
			break;
		}
		case MessageSend.CMD_INPUTPIN: {
			q.readBytes(2);
			String pan = q.readLLString(false);
			CommEnum.POSKEYTYPE key = pin == null ? CommEnum.POSKEYTYPE.TIMEOUT
					: pin.length() == 0 ? CommEnum.POSKEYTYPE.CANCEL : CommEnum.POSKEYTYPE.OK;
			r.Add((byte) key.ordinal());
			r.Add((byte) (key == CommEnum.POSKEYTYPE.OK ? pin.length() : 0));
			r.Add(key == CommEnum.POSKEYTYPE.OK ? pinBlock(pin, pan) : new byte[8]);
			break;
		}
		case MessageSend.CMD_LOADMAINKEY: {
			boolean verify = q.readByte() == 1;
			byte[] transport = q.readByte() == CommEnum.MAINKEYENCRYPT.KEK.ordinal() ? kek : fixedKek;
			int index = q.readByte();
			q.readByte();
			byte[] key = des3(transport, q.readBytes(16), false);
			byte[] kcv = kcv(key);
			boolean match = Misc.memcmp(kcv, q.readBytes(4), 4) == 0;
			if (match || !verify)
				mainKeys[index] = key;
			r.Add((byte) (match || !verify ? 0 : 1));
			r.Add(kcv);
			break;
		}
		case MessageSend.CMD_LOADWORKKEY: {
			byte[] main = mainKeys[q.readByte()];
			boolean single = q.readByte() == CommEnum.WORKKEYTYPE.SIGNALE.ordinal();
			int keyType = q.readByte();
			byte[] enc = q.readBytes(16);
			byte[] kcv = q.readBytes(4);
			byte[] key = null;
			if (main != null) {
				key = des3(main, single ? Misc.bytecat(16, Misc.getByteArray(enc, 0, 8), Misc.getByteArray(enc, 0, 8)) : enc, false);
				if (Misc.memcmp(kcv(key), kcv, 4) != 0)
					key = null;
			}
			if (key != null) {
				if (keyType == 1)
					pinKey = key;
				else if (keyType == 2)
					macKey = key;
				else
					trackKey = key;
			}
			r.Add((byte) (key != null ? 0 : 1));
			break;
		}
		case MessageSend.CMD_AIDMANAGE: {
			boolean add = q.readByte() == CommEnum.ICAIDACTION.ADD.ordinal();
			byte[] aid = tlv(q.readLLByte()).get("9F06");
			if (!add)
				aids.clear();
			else if (aid != null)
				aids.add(Misc.hex2asc(aid));
			break;
		}
		case MessageSend.CMD_PUBKEYMANAGE:
			if (q.readByte() == CommEnum.ICPUBLICKEYACTION.ADD.ordinal())
				publicKeys.add(q.readLLByte());
			else
				publicKeys.clear();
			break;
		case MessageSend.CMD_UPDATEPOS:
			update(q, r);
			break;
		case MessageSend.CMD_SESSIONKEY: {
			// a fresh track key: the card data then travels under it
			byte[] main = mainKeys[q.readByte()];
			r.Add((byte) (main == null ? 1 : 0));
			if (main != null) {
				trackKey = new byte[16];
				rnd.nextBytes(trackKey);
				r.Add(des3(main, trackKey, true));
				r.Add(kcv(trackKey));
			}
			break;
		}
		case MessageSend.CMD_SHOWQRCODE:
			q.readByte();
			qrCode = q.readLLString(false);
			r.Add((byte) 0);
			break;
		case MessageSend.CMD_SETDEVICEPARAMS: {
			q.readByte();
			int start = Misc.BytesToInt(q.readBytes(2), 0, 2);
			byte[] v = q.readLLByte();
			Misc.memcpy(params, start, v, 0, v.length);
			r.Add((byte) 0);
			break;
		}
		case MessageSend.CMD_GETDEVICEPARAMS: {
			int start = Misc.BytesToInt(q.readBytes(2), 0, 2);
			int len = Misc.BytesToInt(q.readBytes(2), 0, 2);
			r.Add((byte) 0);
			r.AddLL(Misc.getByteArray(params, start, len));
			break;
		}
		case MessageSend.CMD_GETKSN:
			r.Add(ksn + psam);
			break;
		case MessageSend.CMD_READMAGTRACK:
		case MessageSend.CMD_READICTRACK:
			trackRead(q, r);
			break;
		case MessageSend.CMD_TRANSPIN: {
			// the PIN block comes under the PIN key bound to no PAN; it goes back bound to dpan
			byte[] field = des3(pinKey, q.readBytes(8), false);
			String p = Misc.hex2asc(field).substring(2, 2 + (field[0] & 0x0F));
			r.Add(pinBlock(p, Misc.BytesToStr(q.readBytes(19)).trim()));
			break;
		}
		default:
			break;
		}
	}

	/** The card the wait finds, as the OPENCARDTYPE lets the reader see it. */
	CommEnum.SWIPECARDTYPE waitCard(CommEnum.OPENCARDTYPE type) {
		emv = null;
		current = cards.size() > 1 ? cards.poll() : cards.peek();
		if (current == null)
			return CommEnum.SWIPECARDTYPE.TIMEOVER;
		CommEnum.SWIPECARDTYPE k = current.kind;
		boolean mag = k != CommEnum.SWIPECARDTYPE.ICCARD && k != CommEnum.SWIPECARDTYPE.RFID;
		boolean ok = k == CommEnum.SWIPECARDTYPE.USERCACEL
				|| (mag && type != CommEnum.OPENCARDTYPE.IC)
				|| (k == CommEnum.SWIPECARDTYPE.ICCARD && type != CommEnum.OPENCARDTYPE.MAGCARD)
				|| (k == CommEnum.SWIPECARDTYPE.RFID && type == CommEnum.OPENCARDTYPE.MAG_IC_RFID);
		if (!ok)
			current = null;
		return ok ? k : CommEnum.SWIPECARDTYPE.TIMEOVER;
	}

	/** The card read by its stripe: one swiped, or a chip card whose chip failed. */
	Card magCard() {
		Card c = current;
		if (c == null)
			return null;
		boolean mag = c.kind == CommEnum.SWIPECARDTYPE.MAGCARD || c.kind == CommEnum.SWIPECARDTYPE.FORCEIC;
		return mag || c.chipFails ? c : null;
	}

	CommEnum.STARTEMVRESULT startEmv(long amount, long other, int type, boolean online) throws GeneralSecurityException {
		Card c = current;
		if (c == null || (c.kind != CommEnum.SWIPECARDTYPE.ICCARD && c.kind != CommEnum.SWIPECARDTYPE.RFID))
			return CommEnum.STARTEMVRESULT.FAIL;
		if (c.chipFails)
			return CommEnum.STARTEMVRESULT.FALLBACK;
		if (!aids.contains(c.aid))
			return CommEnum.STARTEMVRESULT.FAIL;
		newRandom();
		atc++;
		sequence++;
		// 9C by TRANSTYPE, in its order
		int[] types = { 0x31, 0x00, 0x03, 0x00, 0x20, 0x20, 0x20, 0x20, 0x20 };
		Map<String, byte[]> e = new LinkedHashMap<String, byte[]>();
		e.put("9F26", new byte[8]);
		e.put("9F27", new byte[1]);
		e.put("9F10", Misc.asc2hex("07010103A00000", 14, 0));
		e.put("9F37", Misc.getByteArray(random, 0, 4));
		e.put("9F36", new byte[] { (byte) (atc >> 8), (byte) atc });
		e.put("95", new byte[5]);
		e.put("9A", Misc.asc2hex(clock("yyMMdd"), 6, 0));
		e.put("9C", new byte[] { (byte) types[type] });
		e.put("9F02", bcd(amount));
		e.put("5F2A", new byte[] { 0x01, 0x56 });
		e.put("82", new byte[] { 0x7C, 0x00 });
		e.put("9F1A", new byte[] { 0x01, 0x56 });
		e.put("9F03", bcd(other));
		e.put("9F33", new byte[] { (byte) 0xE0, (byte) 0xE1, (byte) 0xC8 });
		e.put("9F34", new byte[] { 0x42, 0x03, 0x00 });
		e.put("9F35", new byte[] { 0x22 });
		e.put("9F1E", Misc.getByteArray(Misc.StrToBytes(sn), 0, 8));
		e.put("84", Misc.asc2hex(c.aid, c.aid.length(), 0));
		e.put("9F09", new byte[] { 0x00, 0x30 });
		e.put("9F41", Misc.asc2hex(String.format(Locale.US, "%08d", sequence), 8, 0));
		e.put("9F06", e.get("84"));
		e.put("4F", e.get("84"));
		e.put("5F34", Misc.asc2hex(c.panSn, 2, 1));
		e.put("5A", bcdF(c.pan()));
		e.put("57", bcdF(c.track2));
		e.put("5F24", Misc.asc2hex(c.expiry() + "31", 6, 0));
		e.put("9F21", Misc.asc2hex(clock("HHmmss"), 6, 0));
		e.put("9F39", new byte[] { (byte) (c.kind == CommEnum.SWIPECARDTYPE.RFID ? 0x07 : 0x05) });
		e.put("9B", new byte[] { (byte) 0xE8, 0x00 });
		e.put("50", Misc.StrToBytes(c.label));
		e.put("9F12", Misc.StrToBytes(c.label));
		emv = e;
		// force online asks for an ARQC; otherwise the card approves offline with a TC
		cryptogram(online ? 0x80 : 0x40);
		return online ? CommEnum.STARTEMVRESULT.ONLINE : CommEnum.STARTEMVRESULT.ACCEPT;
	}

	/** 9F27 and the 9F26 the card computes over the transaction data with its key. */
	void cryptogram(int cid) throws GeneralSecurityException {
		emv.put("9F27", new byte[] { (byte) cid });
		byte[] in = new byte[0];
		for (String tag : new String[] { "9F02", "9F03", "9F1A", "95", "5F2A", "9A", "9C", "9F37", "82", "9F36", "9F27" })
			in = Misc.bytecat(in.length + emv.get(tag).length, in, emv.get(tag));
		emv.put("9F26", cbcMac(current.acKey, in));
	}

	/** TLV of the session's tags asked for, in the order asked; all of them when none are. */
	byte[] emvTlv(byte[] tags) {
		if (emv == null)
			return new byte[0];
		List<String> want = new ArrayList<String>();
		for (int off = 0; off < tags.length;) {
			int len = (tags[off] & 0x1F) == 0x1F ? 2 : 1;
			want.add(Misc.hex2asc(Misc.getByteArray(tags, off, len)));
			off += len;
		}
		if (want.isEmpty())
			want.addAll(emv.keySet());
		Vector<EmvTlvData> tlvs = new Vector<EmvTlvData>();
		for (String t : want) {
			if (!emv.containsKey(t))
				continue;
			EmvTlvData d = new EmvTlvData();
			d.tag = Misc.asc2hex(t, t.length(), 0);
			d.tagLen = d.tag.length;
			d.setdata(emv.get(t), 0, emv.get(t).length);
			tlvs.add(d);
		}
		byte[] buf = new byte[2048];
		return Misc.getByteArray(buf, 0, Misc.packTlv(buf, 0, tlvs));
	}

	/**
	 * ReadCard's reply: ReadCardResult's fields, each a 1-byte tag, a 2-byte length and the value.
	 * Tracks are encrypted when a track key is loaded; the KSN field is KSN and PSAM number.
	 */
	void readCard(MessageRecv q, MessageSend r, ByteArrayOutputStream out) throws GeneralSecurityException {
		long amount = Long.parseLong(Misc.hex2asc(q.readBytes(6)));
		int type = q.readByte();
		q.readLLByte();
		boolean askPin = q.readByte() == 1;
		byte[] tags = q.readLLByte();
		step(out, 1);
		CommEnum.SWIPECARDTYPE kind = waitCard(CommEnum.OPENCARDTYPE.MAG_IC_RFID);
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		field(f, 1, new byte[] { (byte) kind.ordinal() });
		Card c = current;
		if (c != null && kind != CommEnum.SWIPECARDTYPE.USERCACEL && kind != CommEnum.SWIPECARDTYPE.CHECKERR) {
			boolean chip = kind == CommEnum.SWIPECARDTYPE.ICCARD || kind == CommEnum.SWIPECARDTYPE.RFID;
			if (chip)
				step(out, 2);
			CommEnum.STARTEMVRESULT emvResult = chip ? startEmv(amount, 0, type, true) : null;
			newRandom();
			field(f, 2, Misc.StrToBytes(c.pan()));
			field(f, 3, Misc.StrToBytes(c.expiry()));
			field(f, 4, Misc.StrToBytes(c.serviceCode()));
			field(f, 5, new byte[] { (byte) c.track2.length() });
			field(f, 7, track(c.track2, trackKey));
			if (c.track3 != null) {
				field(f, 6, new byte[] { (byte) c.track3.length() });
				field(f, 8, track(c.track3, trackKey));
			}
			field(f, 9, Misc.StrToBytes(Misc.hex2asc(random)));
			if (emvResult == CommEnum.STARTEMVRESULT.ONLINE) {
				field(f, 11, emvTlv(tags));
				field(f, 15, Misc.asc2hex(c.panSn, 2, 1));
			}
			field(f, 12, new byte[] { (byte) (c.chipFails ? 1 : 0) });
			if (askPin && pin != null && pin.length() > 0) {
				field(f, 13, new byte[] { (byte) pin.length() });
				field(f, 14, pinBlock(pin, c.pan()));
			}
			field(f, 16, Misc.StrToBytes(ksn + psam));
			field(f, 20, new byte[] { (byte) (trackKey == null ? 1 : 0) });
		}
		r.AddLL(f.toByteArray());
	}

	void field(ByteArrayOutputStream f, int tag, byte[] v) {
		f.write(tag);
		f.write(v.length >> 8);
		f.write(v.length);
		f.write(v, 0, v.length);
	}

	void step(ByteArrayOutputStream out, int step) {
		MessageSend s = new MessageSend(MessageSend.CMD_STEP);
		s.Add((byte) step);
		byte[] f = s.pack();
		out.write(f, 0, f.length);
	}

	/**
	 * 0x8005 and 0x8006 send a 6-character serial number, LL a key as 16 hex digits, and for 0x8006
	 * LL the tags wanted. The reply of 0x8005 begins with a status (0 read); both then carry the
	 * 36-character KSN, LL tracks (track 2 in 24 bytes, then track 3), track 1/2 error, track 2 and
	 * track 3 present, 4 bytes random, LL PAN, expiry (2 BCD bytes), service code (3 characters)
	 * and 8 bytes MAC, over serial and tracks under the given key; 0x8006 adds LL PAN sequence
	 * number, LL the TLV of the tags, and LL PAN.
	 */
	void trackRead(MessageRecv q, MessageSend r) throws GeneralSecurityException {
		boolean ic = q.getCmd() == MessageSend.CMD_READICTRACK;
		byte[] serial = q.readBytes(6);
		byte[] key = Misc.asc2hex(Misc.BytesToStr(q.readLLByte()), 16, 0);
		byte[] tags = ic ? q.readLLByte() : null;
		Card c = ic ? (emv != null ? current : null) : magCard();
		if (!ic)
			r.Add((byte) (c == null ? 1 : 0));
		if (c == null)
			return;
		newRandom();
		byte[] tracks = Misc.bytecat(24, track(c.track2, null));
		if (c.track3 != null)
			tracks = Misc.bytecat(24 + track(c.track3, null).length, tracks, track(c.track3, null));
		for (int i = 0; i < tracks.length; i++)
			if (i >= (c.track2.length() + 1) / 2 && i < 24)
				tracks[i] = (byte) 0xFF;
		if (trackKey != null)
			tracks = des3(trackKey, Misc.getBytesFill8(tracks), true);
		r.Add(ksn + psam);
		r.AddLL(tracks);
		r.Add((byte) 0);
		r.Add((byte) 1);
		r.Add((byte) (c.track3 != null ? 1 : 0));
		r.Add(Misc.getByteArray(random, 0, 4));
		r.AddLL(bcdF(c.pan()));
		r.Add(Misc.asc2hex(c.expiry(), 4, 0));
		r.Add(c.serviceCode());
		r.Add(cbcMac(Misc.bytecat(16, key, key), Misc.bytecat(6 + tracks.length, serial, tracks)));
		if (ic) {
			r.AddLL(Misc.asc2hex(c.panSn, 2, 1));
			r.AddLL(emvTlv(tags));
			r.AddLL(bcdF(c.pan()));
		}
	}

	void update(MessageRecv q, MessageSend r) {
		int step = q.readByte();
		CommEnum.UPDATERESCODE code = CommEnum.UPDATERESCODE.SUCC;
		CommEnum.UPDATESTATUS status = CommEnum.UPDATESTATUS.values()[step];
		if (step == 0) {
			firmware = new ByteArrayOutputStream();
		} else if (firmware == null || (step == 1 && Misc.BytesToInt(q.readBytes(4), 0, 4) != firmware.size())) {
			code = CommEnum.UPDATERESCODE.FAIL;
		} else if (step == 1) {
			byte[] block = q.readLLByte();
			firmware.write(block, 0, block.length);
		}
		r.Add((byte) code.ordinal());
		r.Add((byte) status.ordinal());
		if (step == 2 && code == CommEnum.UPDATERESCODE.SUCC) {
			CRC32 crc = new CRC32();
			byte[] image = firmware.toByteArray();
			crc.update(image);
			boolean match = (int) crc.getValue() == Misc.BytesToInt(q.readBytes(4), 0, 4);
			// the image begins with its version, up to 16 characters ended by a zero byte
			String version = Misc.BytesToStrByJniGBK(Misc.getByteArray(image, 0, 16), 0, Math.min(16, image.length));
			if (match)
				posVer = version;
			r.Add((byte) (match ? 1 : 0));
			r.AddLL(version);
			firmware = null;
		}
	}

	String clock(String format) {
		return new SimpleDateFormat(format, Locale.US).format(new Date(System.currentTimeMillis() + clockOffset));
	}

	void newRandom() {
		rnd.nextBytes(random);
	}

	static HashMap<String, byte[]> tlv(byte[] data) {
		return Misc.tlv2Map(data, data.length);
	}

	static byte[] bcd(long value) {
		return Misc.asc2hex(String.format(Locale.US, "%012d", value), 12, 0);
	}

	/** Digits as BCD, an odd count padded with F. */
	static byte[] bcdF(String digits) {
		return Misc.asc2hex(digits.length() % 2 == 1 ? digits + "F" : digits, digits.length() + digits.length() % 2, 0);
	}

	/** A track as BCD, encrypted under key when there is one (padded with F to 8 bytes). */
	static byte[] track(String t, byte[] key) throws GeneralSecurityException {
		byte[] b = bcdF(t);
		if (key == null)
			return b;
		byte[] p = new byte[(b.length + 7) / 8 * 8];
		Misc.memset(p, 0xFF, p.length);
		Misc.memcpy(p, b, b.length);
		return des3(key, p, true);
	}

	/** Double-length DES (EDE, K1 K2 K1) on whole 8-byte blocks. */
	public static byte[] des3(byte[] key, byte[] data, boolean encrypt) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
				new SecretKeySpec(Misc.bytecat(24, key, Misc.getByteArray(key, 0, 8)), "DESede"));
		return c.doFinal(data);
	}

	/** The first 4 bytes of 8 zero bytes encrypted under key. */
	public static byte[] kcv(byte[] key) throws GeneralSecurityException {
		return Misc.getByteArray(des3(key, new byte[8], true), 0, 4);
	}

	/** CBC-MAC (X9.9 style, zero IV, zero padding) under a double-length key: the last block. */
	public static byte[] cbcMac(byte[] key, byte[] data) throws GeneralSecurityException {
		byte[] block = new byte[8];
		byte[] p = Misc.getBytesFill8(data);
		for (int i = 0; i < p.length; i += 8) {
			Misc.XorBytes(block, 0, p, i, 8);
			block = des3(key, block, true);
		}
		return block;
	}

	/** The XOR of all 8-byte blocks (zero padded), encrypted once under key. */
	public static byte[] ecbMac(byte[] key, byte[] data) throws GeneralSecurityException {
		byte[] block = new byte[8];
		byte[] p = Misc.getBytesFill8(data);
		for (int i = 0; i < p.length; i += 8)
			Misc.XorBytes(block, 0, p, i, 8);
		return des3(key, block, true);
	}

	/** ISO 9564 format 0: the PIN field XOR the 12 PAN digits before the check digit, under the PIN key. */
	public byte[] pinBlock(String pinDigits, String pan) throws GeneralSecurityException {
		String field = String.format(Locale.US, "%02d", pinDigits.length()) + pinDigits + "FFFFFFFFFFFFFF";
		byte[] block = Misc.asc2hex(field.substring(0, 16), 16, 0);
		String p = pan.length() > 12 ? pan.substring(pan.length() - 13, pan.length() - 1) : "";
		Misc.XorBytes(block, 0, Misc.asc2hex(("0000000000000000" + p).substring(p.length()), 16, 0), 0, 8);
		return des3(pinKey, block, true);
	}
}
