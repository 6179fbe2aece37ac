package com.renritec.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the JHL Bluetooth card reader (the device itself is not rebuilt). It reads the
 * host's [len hi][len lo][cmd ...][LRC] frames from one stream and answers each in the same framing
 * on the other, from the identity, keys, EMV parameters and card that the caller gives it.
 * Replies are [cmd][status][payload]; the status values (0x00 done, 0x01 refused) and the payload
 * layouts follow what the controller's parsers read, and are chosen where it reads nothing.
 */
public class JHLReader implements Runnable {

    public static final int OK = 0x00;
    public static final int REFUSED = 0x01;

    /** Command bodies received (without length and LRC), and reply bodies sent, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
    public final List<byte[]> sent = new CopyOnWriteArrayList<byte[]>();
    public final List<byte[]> aids = new CopyOnWriteArrayList<byte[]>();
    public final List<byte[]> capks = new CopyOnWriteArrayList<byte[]>();

    private final String serialNo;
    private final String terminalId;
    private final String psamNo;
    private final int batteryPercent;
    private byte[] terminalNumber = new byte[23];
    private byte[] mainKey;
    private byte[] pinKey;
    private byte[] macKey;
    private String pan;
    private byte[] atr;
    private Function<byte[], byte[]> chip;
    private DataInputStream fromHost;
    private OutputStream toHost;
    private Thread thread;

    public JHLReader(String serialNo, String terminalId, String psamNo, int batteryPercent) {
        this.serialNo = serialNo;
        this.terminalId = terminalId;
        this.psamNo = psamNo;
        this.batteryPercent = batteryPercent;
    }

    /** Serves the host's frames on a thread of its own until the link closes or stop is called. */
    public void start(InputStream fromHost, OutputStream toHost) {
        this.fromHost = new DataInputStream(fromHost);
        this.toHost = toHost;
        thread = new Thread(this, "jhl-reader");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Puts a chip card in the slot: its PAN, its answer to reset, and the card itself, which
     * answers each command APDU. The reader tells the host at once (CHECK_IC, 0x24).
     */
    public void insertCard(String pan, byte[] atr, Function<byte[], byte[]> chip) throws IOException {
        this.pan = pan;
        this.atr = atr;
        this.chip = chip;
        reply(0x24, OK);
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                int length = fromHost.readUnsignedShort();
                byte[] frame = new byte[length];
                fromHost.readFully(frame);
                byte lrc = (byte) (length >> 8 ^ length);
                for (int i = 0; i < length - 1; i++) {
                    lrc ^= frame[i];
                }
                if (length < 2 || lrc != frame[length - 1]) {
                    continue; // no command byte, or a broken frame: a reader stays silent
                }
                byte[] body = Arrays.copyOf(frame, length - 1);
                received.add(body);
                answer(body);
            }
        } catch (IOException | RuntimeException e) {
            // the link is gone
        }
    }

    private void answer(byte[] c) throws IOException {
        int cmd = c[0] & 0xff;
        switch (cmd) {
            case 0x40: // device info, in the order the controller parses it; uid and levels left empty
                reply(cmd, OK, field(serialNo.getBytes()), field(new byte[0]), field(new byte[0]),
                        field(new byte[0]), field(new byte[]{(byte) batteryPercent}),
                        field(terminalId.getBytes()), field(psamNo.getBytes()));
                break;
            case 0x41:
                reply(cmd, OK, terminalNumber);
                break;
            case 0x42:
                terminalNumber = Arrays.copyOfRange(c, 1, 24);
                reply(cmd, OK);
                break;
            case 0x45:
                reply(cmd, OK, new byte[]{(byte) batteryPercent});
                break;
            case 0x34: // [index][len][key][usage][mode]: the main key, in clear
                mainKey = Arrays.copyOfRange(c, 3, 3 + c[2]);
                reply(cmd, OK);
                break;
            case 0x38: // PIN, MAC and track keys under the main key, each 16 bytes and a 4-byte check value
                if (mainKey == null) {
                    reply(cmd, REFUSED);
                    break;
                }
                byte[] pin = workKey(c, 1);
                byte[] mac = workKey(c, 21);
                if (pin == null || mac == null || workKey(c, 41) == null) {
                    reply(cmd, REFUSED);
                } else {
                    pinKey = pin;
                    macKey = mac;
                    reply(cmd, OK);
                }
                break;
            case 0x19: // [8][PIN length, digits, 0xFF pad]: the block comes back under the PIN key
                reply(cmd, pinKey == null ? REFUSED : OK,
                        pinKey == null ? new byte[0] : des3(pinKey, Arrays.copyOfRange(c, 2, 10), Cipher.ENCRYPT_MODE));
                break;
            case 0x37: // [index][len hi][len lo][data][mode][encrypt]: XOR of the 8-byte blocks, then 3DES
                if (macKey == null) {
                    reply(cmd, REFUSED);
                    break;
                }
                int n = (c[2] & 0xff) << 8 | (c[3] & 0xff);
                byte[] x = new byte[8];
                for (int i = 0; i < n; i++) {
                    x[i % 8] ^= c[4 + i];
                }
                reply(cmd, OK, c[5 + n] == 1 ? des3(macKey, x, Cipher.ENCRYPT_MODE) : x);
                break;
            case 0x33:
                aids.add(Arrays.copyOfRange(c, 1, c.length));
                reply(cmd, OK);
                break;
            case 0x32:
                capks.add(Arrays.copyOfRange(c, 1, c.length));
                reply(cmd, OK);
                break;
            case 0x3a:
                aids.clear();
                reply(cmd, OK);
                break;
            case 0x39:
                capks.clear();
                reply(cmd, OK);
                break;
            case 0x12:
            case 0x18:
                reply(cmd, pan == null ? REFUSED : OK, pan == null ? new byte[0] : field(pan.getBytes()));
                break;
            case 0x13:
                reply(cmd, OK, new byte[]{(byte) (chip == null ? 0 : 1)});
                break;
            case 0x14:
                reply(cmd, chip == null ? REFUSED : OK, chip == null ? new byte[0] : field(atr));
                break;
            case 0x16: // [len][command APDU] to the card; its response APDU comes back as [len][response]
                reply(cmd, chip == null ? REFUSED : OK,
                        chip == null ? new byte[0] : field(chip.apply(Arrays.copyOfRange(c, 2, 2 + (c[1] & 0xff)))));
                break;
            default: // 0x15 power off, 0x99 cancel, and what this reader does not know
                reply(cmd, cmd == 0x15 || cmd == 0x99 ? OK : REFUSED);
                break;
        }
    }

    private byte[] workKey(byte[] c, int at) {
        byte[] key = des3(mainKey, Arrays.copyOfRange(c, at, at + 16), Cipher.DECRYPT_MODE);
        byte[] check = des3(key, new byte[8], Cipher.ENCRYPT_MODE);
        return Arrays.equals(Arrays.copyOf(check, 4), Arrays.copyOfRange(c, at + 16, at + 20)) ? key : null;
    }

    private static byte[] field(byte[] value) {
        byte[] out = new byte[value.length + 1];
        out[0] = (byte) value.length;
        System.arraycopy(value, 0, out, 1, value.length);
        return out;
    }

    /** Double-length 3DES (K1 K2 K1) in ECB mode, the scheme of the reader's keys. */
    public static byte[] des3(byte[] key16, byte[] data, int mode) {
        try {
            byte[] key = Arrays.copyOf(key16, 24);
            System.arraycopy(key16, 0, key, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void reply(int cmd, int status, byte[]... payload) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(cmd);
        body.write(status);
        for (byte[] part : payload) {
            body.write(part);
        }
        byte[] b = body.toByteArray();
        sent.add(b);
        int length = b.length + 1;
        byte[] frame = new byte[length + 2];
        frame[0] = (byte) (length >> 8);
        frame[1] = (byte) length;
        System.arraycopy(b, 0, frame, 2, b.length);
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        toHost.write(frame);
        toHost.flush();
    }
}
