/*
 * apply reads the two INS bytes, P1 and the two-byte Lc, parses the data as TLV and passes it down
 * a chain. answer handles device, key and prompt commands; its default passes to answerCard for
 * EMV, IC power and APDUs, whose default passes to answerM1 for the E6 commands. A failure is
 * thrown as a Status and returned as its bare two-byte status word. Loaded keys are stored in keys
 * under "TYPE:index". E401, E40D or E40E opens the emv session that E402 to E404 require, and E405
 * ends it. The reader's public methods are synchronized, so setters and apply never interleave.
 */
package com.landicorp.stub;

import com.landicorp.mpos.readerBase.BasicReaderListeners.CardType;
import com.landicorp.mpos.readerBase.BasicReaderListeners.KeyType;
import com.landicorp.mpos.readerBase.basicCommand.BERTLV;
import com.landicorp.mpos.readerBase.basicCommand.TlvUtils;
import com.landicorp.robert.comm.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Landi mPOS reader itself (the device is not rebuilt): the logic that answers
 * BasicReader's commands, independent of the link. apply() takes a request (CLA INS P1 P2, a
 * 2-byte Lc, TLV data, 00) and returns the reply (data, then status word 9000, or another status
 * word when the command fails), or null while the reader waits for the cardholder; a link
 * stand-in carries them (LandiBleReader over BLE, LandiAudioJackReader on the jack). The command
 * bytes and tags are those chosen in readerBase.basicCommand.
 * <p>
 * The reader answers from what it is given: its KSN and TUSN, its transport key, the card
 * presented (with the cardholder's PIN), the amount and signature the cardholder enters. Keys
 * are loaded as cipher with a check value (the first 4 bytes of the key encrypting 8 zero
 * bytes): master keys under the transport key, work keys under their master key. Tracks and PAN
 * go out under the track key (3DES ECB, zero padded); PIN blocks are ISO 9564 format 0 under the
 * PIN key, and PIN entry refuses a length limit above 12 digits; MACs are X9.19, ECB or CBC; the
 * card's cryptograms are CBC MACs under a key derived from its PAN. Prompts while it waits for a card go to the progress output, if one is set.
 */
public class LandiCardReader implements Function<byte[], byte[]> {
    private static final Charset GBK = Charset.forName("GBK");
    private static final String DEFAULT_DOL = "9F269F279F109F379F36959A9C9F025F2A829F1A9F03";

    /** A card: magnetic, chip (IC) or contactless (RF), the last possibly an M1 card. */
    public static class Card {
        final CardType type;
        final String pan;
        final String expiry;
        String aid = "A000000333010101";
        String serviceCode = "201";
        String holderName = "ZHANG SAN";
        String panSerial = "01";
        String pin;
        byte[] uid;
        byte[] m1Key;
        byte[][] blocks;

        /** pan, expiry as YYMM. */
        public Card(CardType type, String pan, String expiry) {
            this.type = type;
            this.pan = pan;
            this.expiry = expiry;
        }

        /** An M1 card with its UID and 64 blank blocks, each sector opened by the 6-byte key. */
        public static Card m1(byte[] uid, byte[] key) {
            Card card = new Card(CardType.RF_CARD, "", "");
            card.uid = uid;
            card.m1Key = key;
            card.blocks = new byte[64][16];
            return card;
        }

        /** The PIN the cardholder types. */
        public Card pin(String pin) {
            this.pin = pin;
            return this;
        }

        String track2() {
            return pan + "D" + expiry + serviceCode + "00000000";
        }

        String track1() {
            return "B" + pan + "^" + holderName + "^" + expiry + serviceCode;
        }

        byte[] key() {
            return Arrays.copyOf(sha256(pan), 16);
        }
    }

    private static final class Status extends RuntimeException {
        final int sw;

        Status(int sw) {
            super(null, null, false, false);
            this.sw = sw;
        }
    }

    private final String ksn;
    private final String tusn;
    private final byte[] transportKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> keys = new HashMap<String, byte[]>();
    private final List<String> aids = new ArrayList<String>();
    private final List<String> puks = new ArrayList<String>();
    private final Map<Integer, String> dols = new HashMap<Integer, String>();
    private final TreeMap<Integer, String> screen = new TreeMap<Integer, String>();
    private final StringBuilder paper = new StringBuilder();
    private Consumer<byte[]> progress;
    private Card card;
    private String amount;
    private byte[] signature;
    private byte[] terminalParams = new byte[0];
    private long clockOffset;
    private final int battery = 85;
    private boolean powered;
    private boolean updateMode;
    private Map<String, byte[]> emv;
    private int atc;
    private int m1Sector = -1;

    /** A reader with its KSN (the client SN it reports), TUSN and 16-byte transport key. */
    public LandiCardReader(String ksn, String tusn, byte[] transportKey) {
        this.ksn = ksn;
        this.tusn = tusn;
        this.transportKey = transportKey;
    }

    /** Where the reader's prompts go (message payloads: a 2-byte code). */
    public synchronized void setProgressOutput(Consumer<byte[]> progress) {
        this.progress = progress;
    }

    /** The card presented (swiped, inserted or held to the reader); null takes it away. */
    public synchronized void present(Card card) {
        this.card = card;
        this.powered = false;
        this.m1Sector = -1;
    }

    /** The amount the cardholder will key in. */
    public synchronized void keyIn(String amount) {
        this.amount = amount;
    }

    /** The signature image the cardholder will draw. */
    public synchronized void sign(byte[] image) {
        this.signature = image;
    }

    /** The screen's rows, top to bottom, one per line. */
    public synchronized String screen() {
        return String.join("\n", screen.values());
    }

    /** What the printer printed. */
    public synchronized String paper() {
        return paper.toString();
    }

    public synchronized boolean inUpdateMode() {
        return updateMode;
    }

    @Override
    public synchronized byte[] apply(byte[] request) {
        String ins = StringUtil.byte2HexStr(Arrays.copyOfRange(request, 0, 2));
        int p1 = request[2] & 0xFF;
        int lc = (request[4] & 0xFF) << 8 | (request[5] & 0xFF);
        byte[] data = Arrays.copyOfRange(request, 6, 6 + lc);
        try {
            byte[] reply = answer(ins, p1, data, TlvUtils.parseTLV(data));
            return reply == null ? null : concat(reply, new byte[]{(byte) 0x90, 0});
        } catch (Status s) {
            return new byte[]{(byte) (s.sw >> 8), (byte) s.sw};
        }
    }

    private byte[] answer(String ins, int p1, byte[] data, Hashtable<String, BERTLV> in) {
        switch (ins) {
            case "E101":
                return tlv("DF01", text(ksn), "DF02", text("M35"), "DF03", text(tusn), "DF04", text(ksn),
                        "DF05", text(String.valueOf(battery)), "DF06", text("B1.0"), "DF07", text("C1.0"),
                        "DF08", text("U1.0"), "DF09", text("00:11:22:33:44:55"), "DF0A", text(tusn));
            case "E102":
                return text(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + clockOffset)));
            case "E103":
                try {
                    clockOffset = new SimpleDateFormat("yyyyMMddHHmmss").parse(string(in, "DF01")).getTime()
                            - System.currentTimeMillis();
                } catch (java.text.ParseException e) {
                    throw new Status(0x8E05);
                }
                return new byte[0];
            case "E104":
                return new byte[]{(byte) (battery < 10 ? 1 : battery < 30 ? 2 : battery < 70 ? 3 : battery < 95 ? 4 : 5)};
            case "E105":
                return tlv("DF01", text(tusn), "DF02", mac(2, transportKey, text(string(in, "DF01") + tusn)));
            case "E106":
                return randomBytes(8);
            case "E107":
                return terminalParams;
            case "E108":
                terminalParams = data;
                return new byte[0];
            case "E109":
                updateMode = true;
                return new byte[0];
            case "E10A":
                return new byte[0];
            case "E405":
                emv = null;
                return new byte[0];
            case "E201":
                return waitCard(p1);
            case "E202":
                return text(card(null).pan);
            case "E203":
                return tracks(p1 == 1, key(KeyType.TDK_KEY, in, "DF01", p1 == 1));
            case "E204":
                if ((TlvUtils.getBytes(in, "DF03")[0] & 0xff) > 12) {
                    throw new Status(0x8E05);
                }
                return pinBlock(card(null).pin, string(in, "DF05"), key(KeyType.PIN_KEY, in, "DF02", true));
            case "E205":
                if (p1 == 1) {
                    screen.clear();
                }
                screen.put(number(in, "DF01"), string(in, "DF03"));
                return new byte[0];
            case "E206":
                screen.clear();
                screen.put(0, "[QR] " + string(in, "DF01"));
                return new byte[0];
            case "E207":
                return entered(signature);
            case "E208":
                return entered(amount == null ? null : text(amount));
            case "E209":
                for (int i = 0; i < number(in, "DF01"); i++) {
                    paper.append(string(in, "DF02")).append('\n');
                }
                return new byte[0];
            case "E301":
                return loadKey(KeyType.values()[p1], in);
            case "E302":
                return tlv("DF01", mac(p1, key(KeyType.MAC_KEY, in, "DF01", true), TlvUtils.getBytes(in, "DF02")),
                        "DF02", randomBytes(8));
            case "E303":
                return pinBlock(string(in, "DF02"), string(in, "DF03"), key(KeyType.PIN_KEY, in, "DF01", true));
            case "E304":
                for (int i = 0; i < 256; i++) {
                    if (keys.containsKey(KeyType.MASTER_KEY + ":" + i)) {
                        return new byte[]{1, (byte) i};
                    }
                }
                return new byte[]{0, 0};
            default:
                return answerCard(ins, p1, data, in);
        }
    }

    private byte[] answerCard(String ins, int p1, byte[] data, Hashtable<String, BERTLV> in) {
        switch (ins) {
            case "E401":
                selectApplication(CardType.IC_CARD);
                emv = new HashMap<String, byte[]>();
                for (String tag : new String[]{"9F02", "9F03", "9C", "9A", "9F21", "DF01"}) {
                    emv.put(tag, TlvUtils.getBytes(in, tag));
                }
                byte[] tdk = keys.get(KeyType.TDK_KEY + ":0");
                return tdk == null ? tlv("DF01", text(card.track2()))
                        : tlv("DF01", text(card.track2()), "DF02", tdes(true, tdk, pad(text(card.track2()))));
            case "E402":
                session();
                return tlv("DF01", text(card.pan), "DF02", text(card.holderName), "DF03", text(card.panSerial),
                        "DF04", text(card.expiry));
            case "E403":
                session();
                boolean online = emv.get("DF01") != null && emv.get("DF01")[0] == 1;
                return tlv("DF01", new byte[]{(byte) (online ? 0 : 1)}, "DF02", icData(0, online ? 0x80 : 0x40));
            case "E404":
                session();
                boolean approved = "00".equals(string(in, "8A"));
                byte[] result = tlv("9F26", cryptogram(), "9F27", new byte[]{(byte) (approved ? 0x40 : 0x00)});
                for (String script : new String[]{"71", "72"}) {
                    if (in.get(script) != null) {
                        result = concat(result, tlv("DF31", new byte[]{0x20, 0, 0, 0, 0}));
                    }
                }
                return tlv("DF01", new byte[]{(byte) (approved ? 0 : 1)}, "DF02", result);
            case "E406":
            case "E408":
                if (in.get("9F06") == null || (ins.equals("E408") && in.get("9F22") == null)) {
                    throw new Status(0x8E05);
                }
                (ins.equals("E406") ? aids : puks).add(StringUtil.byte2HexStr(data));
                return new byte[0];
            case "E407":
                aids.clear();
                return new byte[0];
            case "E409":
                puks.clear();
                return new byte[0];
            case "E40A":
            case "E40B":
                return new byte[0];
            case "E40C":
                dols.put(p1, StringUtil.byte2HexStr(TlvUtils.getBytes(in, "DF01")));
                return new byte[0];
            case "E40D":
            case "E40E":
                selectApplication(CardType.RF_CARD);
                emv = new HashMap<String, byte[]>();
                for (String tag : new String[]{"9F02", "9F03", "9C", "9A", "9F21"}) {
                    emv.put(tag, TlvUtils.getBytes(in, tag));
                }
                boolean goOnline = TlvUtils.getBytes(in, "DF01")[0] == 1;
                byte[] reply = tlv("DF01", new byte[]{(byte) (goOnline ? 2 : 0)}, "DF02", icData(1, goOnline ? 0x80 : 0x40),
                        "DF03", text(card.pan), "DF04", text(card.track2()), "DF05", text(card.panSerial),
                        "DF06", text(card.expiry), "DF08", randomBytes(8));
                byte[] trackKey = keys.get(KeyType.TDK_KEY + ":0");
                if (trackKey != null) {
                    reply = concat(reply, tlv("DF07", tdes(true, trackKey, pad(text(card.track2())))));
                }
                return ins.equals("E40E") ? concat(reply, tlv("DF09", new byte[]{1})) : reply;
            case "E40F":
                String rid = card(CardType.RF_CARD).aid.substring(0, 10);
                int kernel = Arrays.asList("", "", "A000000004", "A000000003", "A000000025", "A000000065", "A000000152",
                        "A000000333").indexOf(rid);
                return new byte[]{(byte) Math.max(kernel, 0)};
            case "E501":
                card(CardType.IC_CARD);
                powered = true;
                return new byte[]{0x3B, 0x00};
            case "E502":
                card(CardType.IC_CARD);
                powered = false;
                return new byte[0];
            case "E503":
                if (!powered) {
                    throw new Status(0x8E53);
                }
                return apdu(TlvUtils.getBytes(in, "DF01"));
            default:
                return answerM1(ins, p1, in);
        }
    }

    private byte[] answerM1(String ins, int p1, Hashtable<String, BERTLV> in) {
        if (!ins.startsWith("E6")) {
            throw new Status(0x8E03);
        }
        Card m1 = card(CardType.RF_CARD);
        if (m1.blocks == null) {
            throw new Status(0x8E13);
        }
        int block = in.get("DF01") == null ? 0 : number(in, "DF01");
        switch (ins) {
            case "E601":
                return tlv("DF01", m1.uid, "DF02", new byte[]{0x04, 0x00}, "DF03", new byte[]{0x08});
            case "E602":
                m1Sector = Arrays.equals(m1.m1Key, TlvUtils.getBytes(in, "DF02")) ? block / 4 : -1;
                if (m1Sector < 0) {
                    throw new Status(0x8E04);
                }
                return new byte[0];
            case "E608":
                m1Sector = -1;
                return new byte[0];
            default:
                break;
        }
        if (block / 4 != m1Sector) {
            throw new Status(0x8E04);
        }
        switch (ins) {
            case "E603":
                return m1.blocks[block].clone();
            case "E604":
                m1.blocks[block] = Arrays.copyOf(TlvUtils.getBytes(in, "DF02"), 16);
                return new byte[0];
            case "E605":
            case "E606":
                byte[] b = m1.blocks[block];
                int value = (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
                int delta = (int) Long.parseLong(StringUtil.byte2HexStr(TlvUtils.getBytes(in, "DF02")), 16);
                value += ins.equals("E605") ? delta : -delta;
                for (int i = 0; i < 4; i++) {
                    b[i] = (byte) (value >> (8 * i));
                    b[i + 4] = (byte) ~b[i];
                    b[i + 8] = b[i];
                }
                b[12] = b[14] = (byte) block;
                b[13] = b[15] = (byte) ~block;
                return new byte[0];
            case "E607":
                int target = number(in, "DF02");
                if (target / 4 != m1Sector) {
                    throw new Status(0x8E04);
                }
                m1.blocks[target] = m1.blocks[block].clone();
                return new byte[0];
            default:
                throw new Status(0x8E03);
        }
    }

    /** Answers at once when an accepted card is presented; otherwise prompts and waits. */
    private byte[] waitCard(int waitType) {
        List<List<CardType>> accepted = Arrays.asList(Arrays.asList(CardType.MAGNETIC_CARD), Arrays.asList(CardType.IC_CARD),
                Arrays.asList(CardType.MAGNETIC_CARD, CardType.IC_CARD), Arrays.asList(CardType.RF_CARD),
                Arrays.asList(CardType.values()));
        if (card != null && accepted.get(waitType).contains(card.type)) {
            return new byte[]{(byte) card.type.ordinal()};
        }
        if (progress != null) {
            progress.accept(new byte[]{(byte) 0xCE, (byte) (waitType == 0 ? 0x01 : waitType == 1 ? 0x12 : 0x11)});
        }
        return null;
    }

    private byte[] tracks(boolean encrypted, byte[] tdk) {
        Card c = card(null);
        String[] fields = {c.track1(), c.track2(), null, c.pan};
        byte[] out = new byte[0];
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                byte[] value = encrypted ? tdes(true, tdk, pad(text(fields[i]))) : text(fields[i]);
                out = concat(out, tlv(String.format("DF%02X", i + 1), value));
            }
        }
        return concat(out, tlv("DF05", text(c.expiry), "DF06", randomBytes(8)));
    }

    private byte[] loadKey(KeyType type, Hashtable<String, BERTLV> in) {
        int master = in.get("DF01") == null ? 0 : number(in, "DF01");
        int work = in.get("DF02") == null ? 0 : number(in, "DF02");
        byte[] kek = type == KeyType.MASTER_KEY ? transportKey : keys.get(KeyType.MASTER_KEY + ":" + master);
        if (kek == null) {
            throw new Status(0xCA04);
        }
        byte[] data = TlvUtils.getBytes(in, "DF03");
        byte[] key = tdes(false, kek, Arrays.copyOf(data, data.length - 4));
        if (!Arrays.equals(Arrays.copyOf(tdes(true, key, new byte[8]), 4), Arrays.copyOfRange(data, data.length - 4, data.length))) {
            throw new Status(0xCA02);
        }
        keys.put(type + ":" + (type == KeyType.MASTER_KEY ? master : work), key);
        return new byte[0];
    }

    private byte[] key(KeyType type, Hashtable<String, BERTLV> in, String indexTag, boolean needed) {
        byte[] key = keys.get(type + ":" + number(in, indexTag));
        if (key == null && needed) {
            throw new Status(0xCA04);
        }
        return key;
    }

    private void selectApplication(CardType type) {
        card(type);
        if (aids.isEmpty()) {
            throw new Status(0xC102);
        }
        for (String aid : aids) {
            if (card.aid.startsWith(StringUtil.byte2HexStr(TlvUtils.getBytes(TlvUtils.parseTLV(StringUtil.hexStr2Bytes(aid)), "9F06")))) {
                return;
            }
        }
        throw new Status(0xC103);
    }

    private void session() {
        if (emv == null || card == null) {
            throw new Status(0xC100);
        }
    }

    /** The IC data of the DOL set for its type, from the trade and the card's answers. */
    private byte[] icData(int dolType, int cid) {
        atc++;
        emv.put("9F37", randomBytes(4));
        emv.put("9F36", new byte[]{(byte) (atc >> 8), (byte) atc});
        emv.put("95", new byte[5]);
        emv.put("82", new byte[]{0x7C, 0x00});
        emv.put("5F2A", new byte[]{0x01, 0x56});
        emv.put("9F1A", new byte[]{0x01, 0x56});
        emv.put("9F10", new byte[]{0x07, 0x01, 0x01, 0x03, (byte) 0xA0, 0, 0});
        emv.put("9F27", new byte[]{(byte) cid});
        emv.put("9F26", cryptogram());
        byte[] out = new byte[0];
        for (BERTLV tag : tags(dols.containsKey(dolType) ? dols.get(dolType) : DEFAULT_DOL)) {
            if (emv.get(tag.getTag()) != null) {
                out = concat(out, tlv(tag.getTag(), emv.get(tag.getTag())));
            }
        }
        return out;
    }

    private byte[] cryptogram() {
        byte[] input = new byte[0];
        for (String tag : new String[]{"9F02", "9F03", "9F1A", "95", "5F2A", "9A", "9C", "9F37", "82", "9F36"}) {
            input = emv.get(tag) == null ? input : concat(input, emv.get(tag));
        }
        return mac(2, card.key(), input);
    }

    private byte[] apdu(byte[] apdu) {
        if (apdu.length >= 5 && apdu[1] == (byte) 0xA4 && apdu[2] == 0x04) {
            byte[] name = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
            if (card.aid.startsWith(StringUtil.byte2HexStr(name))) {
                byte[] aid = StringUtil.hexStr2Bytes(card.aid);
                return concat(tlv("6F", concat(tlv("84", aid), tlv("A5", tlv("50", text("PBOC CREDIT"))))),
                        new byte[]{(byte) 0x90, 0});
            }
            return new byte[]{0x6A, (byte) 0x82};
        }
        if (apdu.length >= 5 && apdu[1] == (byte) 0x84) {
            return concat(randomBytes(apdu[4] & 0xFF), new byte[]{(byte) 0x90, 0});
        }
        return new byte[]{0x6D, 0x00};
    }

    private Card card(CardType type) {
        if (card == null || (type != null && card.type != type)) {
            throw new Status(0x8E50);
        }
        return card;
    }

    private static byte[] entered(byte[] value) {
        if (value == null) {
            throw new Status(0x8E10);
        }
        return value;
    }

    /** ISO 9564 format 0: the PIN field XOR the 12 digits of the PAN before its check digit. */
    private static byte[] pinBlock(String pin, String pan, byte[] key) {
        if (pin == null) {
            throw new Status(0x8E10);
        }
        byte[] pinField = StringUtil.hexStr2Bytes(String.format("%02d", pin.length()) + (pin + "FFFFFFFFFFFFFF").substring(0, 14));
        byte[] panField = StringUtil.hexStr2Bytes("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            pinField[i] ^= panField[i];
        }
        return tdes(true, key, pinField);
    }

    /** Mode 0x00 ANSI X9.19, 0x01 ECB (XOR of the blocks, encrypted), 0x02 CBC, zero padded. */
    private static byte[] mac(int mode, byte[] key, byte[] data) {
        byte[] padded = pad(data);
        byte[] block = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            for (int k = 0; k < 8; k++) {
                block[k] ^= padded[i + k];
            }
            if (mode == 0x02) {
                block = tdes(true, key, block);
            } else if (mode == 0x00) {
                block = des(Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), block);
            }
        }
        if (mode == 0x00) {
            return des(Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8),
                    des(Cipher.DECRYPT_MODE, Arrays.copyOfRange(key, 8, 16), block));
        }
        return mode == 0x01 ? tdes(true, key, block) : block;
    }

    private static byte[] tdes(boolean encrypt, byte[] key, byte[] data) {
        byte[] k24 = key.length == 24 ? key : concat(key, Arrays.copyOf(key, 8));
        return crypt("DESede", encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k24, data);
    }

    private static byte[] des(int mode, byte[] key, byte[] data) {
        return crypt("DES", mode, key, data);
    }

    private static byte[] crypt(String algorithm, int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, algorithm));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] pad(byte[] data) {
        return Arrays.copyOf(data, (data.length + 7) / 8 * 8);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text(text));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    /** The tags of a tag list (as ConfigDOL sends them), each as an empty element. */
    private static List<BERTLV> tags(String hex) {
        List<BERTLV> tags = new ArrayList<BERTLV>();
        byte[] bytes = StringUtil.hexStr2Bytes(hex);
        for (int i = 0; i < bytes.length; ) {
            int start = i;
            if ((bytes[i++] & 0x1F) == 0x1F) {
                while (i < bytes.length && (bytes[i++] & 0x80) != 0) {
                }
            }
            tags.add(new BERTLV(StringUtil.byte2HexStr(Arrays.copyOfRange(bytes, start, i)), null));
        }
        return tags;
    }

    /** Elements from tag, value pairs. */
    private static byte[] tlv(Object... tagsAndValues) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            byte[] value = (byte[]) tagsAndValues[i + 1];
            out.writeBytes(StringUtil.hexStr2Bytes((String) tagsAndValues[i]));
            if (value.length >= 0x100) {
                out.writeBytes(new byte[]{(byte) 0x82, (byte) (value.length >> 8), (byte) value.length});
            } else if (value.length >= 0x80) {
                out.writeBytes(new byte[]{(byte) 0x81, (byte) value.length});
            } else {
                out.write(value.length);
            }
            out.writeBytes(value);
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] text(String text) {
        return text.getBytes(GBK);
    }

    private static String string(Hashtable<String, BERTLV> in, String tag) {
        return TlvUtils.getText(in, tag, "GBK");
    }

    private static int number(Hashtable<String, BERTLV> in, String tag) {
        byte[] value = TlvUtils.getBytes(in, tag);
        return value == null ? 0 : value[0] & 0xFF;
    }
}
