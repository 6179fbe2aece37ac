package oaf.datahub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oaf.datahub.protocol.PackageUtils;

/**
 * Plain stand-in for the Dorvovan mPOS at the far end of the datahub link (the device is never
 * rebuilt). It reads request frames and answers from the card and MAC key it was given:
 * card check gives the card type and the card number, masked but for the first and last digits
 * asked for; IC track gives the track; ICC power on the ATR; an APDU the card's answer (a SELECT
 * by name gives an FCI naming what was selected, anything else 6D00); MAC gives ANSI X9.9 (DES
 * CBC, zero IV, zero padding) of the text under the key; anything else a one-byte result 00.
 */
public class MposStandIn {
    private final String pan;
    private final byte[] track;
    private final byte[] atr;
    private final byte[] macKey;

    public MposStandIn(String pan, byte[] track, byte[] atr, byte[] macKey) {
        this.pan = pan;
        this.track = track;
        this.atr = atr;
        this.macKey = macKey;
    }

    /**
     * Answers frames until the link closes.
     */
    public void serve(InputStream in, OutputStream out) throws Exception {
        while (true) {
            byte[][] frame = PackageUtils.read(in);
            PackageUtils.write(out, frame[0], answer(frame[0], frame[1]));
        }
    }

    private byte[] answer(byte[] cmd, byte[] data) throws Exception {
        if (Arrays.equals(cmd, PackageUtils.CMD_CARD_CHECK)) {
            // type, timeout (2), digits shown at the front, digits shown at the end
            StringBuilder masked = new StringBuilder(pan);
            for (int i = data[3]; i < pan.length() - data[4]; i++) {
                masked.setCharAt(i, '*');
            }
            return concat(new byte[] {data[0]}, masked.toString().getBytes(StandardCharsets.US_ASCII));
        } else if (Arrays.equals(cmd, PackageUtils.CMD_CARD_IC_TRACK)) {
            return track;
        } else if (Arrays.equals(cmd, PackageUtils.CMD_ICC_POWER_ON)) {
            return atr;
        } else if (Arrays.equals(cmd, PackageUtils.CMD_ICC_SEND_APDU)) {
            // type, length, part [, length, part]: a second part is the APDU's head, sent after its body
            int len = bcd(data, 1);
            byte[] apdu = Arrays.copyOfRange(data, 3, 3 + len);
            if (data.length > 3 + len) {
                apdu = concat(Arrays.copyOfRange(data, 5 + len, data.length), apdu);
            }
            return card(apdu);
        } else if (Arrays.equals(cmd, PackageUtils.CMD_DEVICE_CALCULATION_MAC)) {
            // key owner, MAC type, data format, length, text
            byte[] text = Arrays.copyOf(Arrays.copyOfRange(data, 5, 5 + bcd(data, 3)), (bcd(data, 3) + 7) / 8 * 8);
            Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(macKey, "DES"), new IvParameterSpec(new byte[8]));
            byte[] chain = des.doFinal(text);
            return Arrays.copyOfRange(chain, chain.length - 8, chain.length);
        }
        return new byte[] {0x00};
    }

    private static byte[] card(byte[] apdu) {
        if (apdu[1] != (byte) 0xA4 || apdu[2] != 0x04) {
            return new byte[] {0x6D, 0x00};
        }
        byte[] name = Arrays.copyOfRange(apdu, 5, 5 + apdu[4]);
        ByteArrayOutputStream fci = new ByteArrayOutputStream();
        fci.write(0x6F);
        fci.write(name.length + 2);
        fci.write(0x84);
        fci.write(name.length);
        fci.write(name, 0, name.length);
        fci.write(0x90);
        fci.write(0x00);
        return fci.toByteArray();
    }

    private static int bcd(byte[] data, int at) {
        return (data[at] >> 4 & 0x0f) * 1000 + (data[at] & 0x0f) * 100 + (data[at + 1] >> 4 & 0x0f) * 10 + (data[at + 1] & 0x0f);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
