package com.zaldalia.p27.reader;

import com.zaldalia.p27.lib.util.DCPackageOrder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the P27 card reader itself (a device; nothing of it is in the project). It takes
 * the SDK's request frames, head1 head2 lenH lenL '/' cmdH cmdL SSC TLV ETX LRC, and answers
 * '/' cmdH cmdL SSC, a two-character ASCII status and TLV, framed the same way. The two header
 * bytes are set at construction: 'L','K' for the LK readers, 'A','F' for the AF readers.
 * Answers are computed from what the caller gives it: the card, the PIN keyed in, the keys.
 * Where the SDK reads a reply by position or by a tag nobody names, the layout is chosen here and
 * noted at the command.
 */
public class LkReader {
    public static final int MAGNETIC = 1, IC = 2, CONTACTLESS = 3;

    /** A card the holder presents: kind, PAN, expiry as YYMM, the holder's name. */
    public static class Card {
        final int kind;
        final String pan, expiry, name;

        public Card(int kind, String pan, String expiry, String name) {
            this.kind = kind;
            this.pan = pan;
            this.expiry = expiry;
            this.name = name;
        }

        String track2() {
            return pan + "D" + expiry + (kind == MAGNETIC ? "101" : "201") + "00000";
        }
    }

    private final byte head1, head2;
    private final String dsn, ksn;
    private final SecureRandom rng = new SecureRandom();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final byte[] userMemory = new byte[4096];
    private byte[] mainKey, pinKey, macKey, trackKey;
    private String firmwareVersion = "0100";
    private Card card;
    private String pin;
    private byte[] swipeRequest;
    private byte[] transferKey = new byte[16];
    private ByteArrayOutputStream upgrade;
    private int upgradeLength;
    private byte[] upgradeVersion, upgradeDigest;
    private int atc;

    public LkReader(char head1, char head2, String dsn, String ksn) {
        this.head1 = (byte) head1;
        this.head2 = (byte) head2;
        this.dsn = dsn;
        this.ksn = ksn;
    }

    /** The 16-byte triple-DES keys: main key (encrypts loaded keys), PIN, MAC and track keys. */
    public void setKeys(byte[] mainKey, byte[] pinKey, byte[] macKey, byte[] trackKey) {
        this.mainKey = mainKey;
        this.pinKey = pinKey;
        this.macKey = macKey;
        this.trackKey = trackKey;
    }

    /** The card swiped, inserted or tapped at the next swipe request; null presents none. */
    public void present(Card card) {
        this.card = card;
    }

    /** The PIN the holder keys in when asked; null cancels the entry. */
    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /** Whether a swipe request waits for a card. */
    public synchronized boolean waitingForCard() {
        return swipeRequest != null;
    }

    /**
     * Serves a byte link until the thread is interrupted or the link fails. It polls rather than
     * block in read, so a pipe whose writing thread has ended doesn't fault.
     */
    public void serve(InputStream in, OutputStream out) {
        byte[] buffer = new byte[2048];
        try {
            while (!Thread.currentThread().isInterrupted()) {
                int n = in.available();
                if (n == 0) {
                    Thread.sleep(2);
                    continue;
                }
                n = in.read(buffer, 0, Math.min(n, buffer.length));
                byte[] reply = receive(Arrays.copyOf(buffer, n));
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // link closed
        }
    }

    /** Takes bytes as they arrive; once they complete a request, the reply frame, else null. */
    public synchronized byte[] receive(byte[] bytes) {
        pending.write(bytes, 0, bytes.length);
        byte[] buf = pending.toByteArray();
        if (buf.length >= 2 && (buf[0] != head1 || buf[1] != head2)) {
            pending.reset();
            return null;
        }
        if (buf.length < 4 || buf.length < u16(buf, 2) + 6) {
            return null;
        }
        pending.reset();
        int len = u16(buf, 2);
        byte[] payload = Arrays.copyOfRange(buf, 4, 4 + len);
        byte lrc = 0;
        for (int i = 2; i < len + 5; i++) {
            lrc ^= buf[i];
        }
        if (lrc != buf[len + 5]) {
            return frame(payload, "0E".getBytes());
        }
        int command = u16(payload, 1);
        if (command == 0xD121 && card == null) {
            swipeRequest = payload;
            return null;
        }
        if (command == 0x1D08 && swipeRequest != null) {
            // The cancel answers the waiting swipe request, under the cancel's command.
            swipeRequest = null;
        }
        try {
            return frame(payload, answer(command, parse(Arrays.copyOfRange(payload, 4, len))));
        } catch (Exception e) {
            return frame(payload, "01".getBytes());
        }
    }

    /**
     * The reply to one command: a two-character status, then the TLV. Tags are the SDK's where it
     * names them; unnamed ones are numbered 01 upward in the order the SDK reads them.
     */
    protected byte[] answer(int command, Map<String, byte[]> data) throws Exception {
        switch (command) {
            case 0xF101: // device info: DSN, personalised (00), model, KSN, field 59 support, platform
                return ok(tlv("01", dsn.getBytes()), tlv("02", new byte[]{0}),
                        tlv("06", pad("P27".getBytes(), (byte) 0xFF)), tlv("07", ksn.getBytes()),
                        tlv("0C", new byte[]{1}), tlv("0E", "P27A01".getBytes()));
            case 0xD121: // start swipe: the kind of card presented
                return ok(tlv("01", new byte[]{(byte) card.kind}));
            case 0x1D08: // cancel
                return ok();
            case 0xD122: // magnetic read: status, random, PAN, expiry, track 2 length, track 3 length, encrypted tracks
                if (card == null) {
                    return "06".getBytes();
                }
                return ok(tlv("01", new byte[]{0}), tlv("04", random(4)), tlv("05", bcd(card.pan)),
                        tlv("06", bcd(card.expiry)), tlv("08", new byte[]{(byte) card.track2().length()}),
                        tlv("09", new byte[]{0}), tlv("0A", encrypt(trackKey, bcd(card.track2()))));
            case 0x1C05:
            case 0x1C08: // PBOC, contact or contactless
                return pboc(data);
            case 0x1C06: { // second issuance: result 01 when the host approved (8A "00"), else 04
                Map<String, byte[]> online = parse(data.get("01"));
                boolean approved = Arrays.equals(online.get("8A"), "00".getBytes());
                return ok(tlv("01", tlv("DF75", new byte[]{(byte) (approved ? 1 : 4)})));
            }
            case 0x1E21: // PIN: 01 entered (00 cancelled), 02 the ISO 9564 format 0 block under the PIN key
                if (pin == null) {
                    return ok(tlv("01", new byte[]{0}));
                }
                return ok(tlv("01", new byte[]{1}), tlv("02", encrypt(pinKey, pinBlock(pin, card == null ? "0000000000000" : card.pan))));
            case 0x1E05: // MAC: triple-DES CBC MAC of 01 under the MAC key
                return ok(tlv("01", mac(macKey, data.get("01"))));
            case 0x8021: { // field 59: DSN, KSN, a random and the random under the main key (03 and 07)
                byte[] challenge = random(8);
                byte[] answer = encrypt(mainKey, challenge);
                return ok(tlv("01", dsn.getBytes()), tlv("02", ksn.getBytes()), tlv("03", answer),
                        tlv("07", answer), tlv("0E", challenge));
            }
            case 0x1E03: // main key, sent under the current main key
                mainKey = decrypt(mainKey, data.get("01"));
                return ok();
            case 0x1E04: { // work keys, sent under the main key: PIN, MAC and track key
                byte[] keys = decrypt(mainKey, data.get("01"));
                pinKey = Arrays.copyOfRange(keys, 0, 16);
                macKey = Arrays.copyOfRange(keys, 16, 32);
                trackKey = Arrays.copyOfRange(keys, 32, 48);
                return ok();
            }
            case 0x1E06: { // user info: address and length, 2 bytes each, then the bytes
                byte[] block = data.get("01");
                System.arraycopy(block, 4, userMemory, u16(block, 0), u16(block, 2));
                return ok();
            }
            case 0x1E08: { // user info read: address and length
                byte[] block = data.get("01");
                return ok(tlv("01", Arrays.copyOfRange(userMemory, u16(block, 0), u16(block, 0) + u16(block, 2))));
            }
            case 0x1F01: // firmware: SN, device info and transfer key under the main key, version
                transferKey = random(16);
                return ok(tlv("01", dsn.getBytes()), tlv("02", encrypt(mainKey, dsn.getBytes())),
                        tlv("03", encrypt(mainKey, transferKey)), tlv("04", hex(firmwareVersion)));
            case 0x1F02: // firmware announced: lengths, signature, version, SHA-1
                upgradeLength = u16(data.get("01"), 0) << 16 | u16(data.get("01"), 2);
                upgradeVersion = data.get("03");
                upgradeDigest = data.get("04");
                upgrade = new ByteArrayOutputStream();
                return ok();
            case 0x1F03: { // firmware packet; the last one is checked against the SHA-1 ("A0" when it fails)
                byte[] packet = data.get("01");
                upgrade.write(packet, 0, packet.length);
                if (upgrade.size() < upgradeLength) {
                    return ok();
                }
                if (!Arrays.equals(MessageDigest.getInstance("SHA-1").digest(upgrade.toByteArray()), upgradeDigest)) {
                    return "A0".getBytes();
                }
                firmwareVersion = hexString(upgradeVersion);
                return ok(tlv("02", new byte[]{0}), tlv("03", encrypt(mainKey, transferKey)));
            }
            default:
                return "01".getBytes();
        }
    }

    // PBOC reply, read by position: encrypted PAN, the request's random, the EMV data asked for in
    // DF35, holder name, expiry, encrypted track 2, PAN.
    private byte[] pboc(Map<String, byte[]> data) throws Exception {
        if (card == null) {
            return "06".getBytes();
        }
        Map<String, byte[]> request = parse(data.get("01"));
        Map<String, byte[]> known = new LinkedHashMap<String, byte[]>();
        known.put("5A", bcd(card.pan));
        known.put("57", bcd(card.track2()));
        known.put("5F24", bcd(card.expiry + "31"));
        known.put("5F34", new byte[]{1});
        known.put("9F37", data.get("02"));
        known.put("9F36", new byte[]{0, (byte) ++atc});
        known.putAll(request);
        ByteArrayOutputStream emv = new ByteArrayOutputStream();
        byte[] tags = request.get("DF35");
        for (int i = 0; i < tags.length; ) {
            int tagLen = (tags[i] & 0x1F) == 0x1F ? 2 : 1;
            String tag = hexString(Arrays.copyOfRange(tags, i, i + tagLen));
            i += tagLen;
            if (known.containsKey(tag)) {
                emv.write(tlv(tag, known.get(tag)));
            }
        }
        return ok(tlv("01", encrypt(trackKey, bcd(card.pan))), tlv("02", data.get("02")),
                tlv("03", emv.toByteArray()), tlv("04", card.name.getBytes()), tlv("05", bcd(card.expiry)),
                tlv("06", encrypt(trackKey, bcd(card.track2()))), tlv("07", bcd(card.pan)));
    }

    /** The reply goes out in the SDK's request frame, under the request's '/', command and SSC. */
    private byte[] frame(byte[] request, byte[] answer) {
        return DCPackageOrder.getLRCSendOrder((char) head1, (char) head2, (char) request[0], (char) request[1],
                (char) request[2], (char) request[3], answer, (char) 3);
    }

    protected static byte[] ok(byte[]... tlvs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('0');
        out.write('0');
        for (byte[] tlv : tlvs) {
            out.write(tlv, 0, tlv.length);
        }
        return out.toByteArray();
    }

    /** BER-TLV: tag as hex, length in one byte, or 81 / 82 and one or two bytes. */
    public static byte[] tlv(String tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(hex(tag), 0, tag.length() / 2);
        if (value.length > 255) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 127) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /** Parses BER-TLV into hex tag to value, in order. */
    public static Map<String, byte[]> parse(byte[] data) {
        Map<String, byte[]> map = new LinkedHashMap<String, byte[]>();
        for (int i = 0; data != null && i < data.length; ) {
            int tagLen = (data[i] & 0x1F) == 0x1F ? 2 : 1;
            String tag = hexString(Arrays.copyOfRange(data, i, i + tagLen));
            i += tagLen;
            int len = data[i++] & 0xFF;
            if (len == 0x81) {
                len = data[i++] & 0xFF;
            } else if (len == 0x82) {
                len = u16(data, i);
                i += 2;
            }
            map.put(tag, Arrays.copyOfRange(data, i, i + len));
            i += len;
        }
        return map;
    }

    /** Triple-DES ECB under a 16-byte key; data is padded with FF to whole blocks. */
    public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, key, "ECB").doFinal(pad(data, (byte) 0xFF));
    }

    public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, key, "ECB").doFinal(data);
    }

    /** The last block of triple-DES CBC (zero IV) over data padded with zeros. */
    public static byte[] mac(byte[] key, byte[] data) throws Exception {
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key, "CBC").doFinal(pad(data, (byte) 0));
        return Arrays.copyOfRange(out, out.length - 8, out.length);
    }

    /** ISO 9564 format 0: the PIN field XOR the 12 PAN digits before the check digit. */
    public static byte[] pinBlock(String pin, String pan) {
        byte[] block = hex(("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
        byte[] panField = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            block[i] ^= panField[i];
        }
        return block;
    }

    private static Cipher cipher(int mode, byte[] key, String chaining) throws Exception {
        byte[] key24 = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, key24, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/" + chaining + "/NoPadding");
        SecretKeySpec spec = new SecretKeySpec(key24, "DESede");
        if (chaining.equals("CBC")) {
            cipher.init(mode, spec, new IvParameterSpec(new byte[8]));
        } else {
            cipher.init(mode, spec);
        }
        return cipher;
    }

    private static byte[] pad(byte[] data, byte fill) {
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        Arrays.fill(padded, data.length, padded.length, fill);
        return padded;
    }

    /** Digits (and the track separator D) packed two to a byte, an odd count padded with F. */
    private static byte[] bcd(String digits) {
        return hex(digits.length() % 2 == 0 ? digits : digits + "F");
    }

    private byte[] random(int n) {
        byte[] bytes = new byte[n];
        rng.nextBytes(bytes);
        return bytes;
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }

    public static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String hexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
