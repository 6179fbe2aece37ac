package com.cylalix.audio.reader;

import com.cylalix.audio.driver.core.decoder.rate.FrameConfig;
import com.cylalix.audio.driver.core.decoder.util.BufferUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Cylalix audio-jack card reader (the device itself is not rebuilt). It hears
 * what the phone plays (16-bit little-endian PCM at 44100 Hz), reads the frames of driver D's line
 * code at the symbol rate it is addressed in, and answers on the microphone line in the same code:
 * the PN query (F0 C0) with its PN, the response delay (F0 C6) and response pre-length (F0 C7)
 * with 90 00 after taking the value, the cancel (F0 BF) with 90 00, and a wrapped command
 * (F0 C3 00 00 Lc data) with the data followed by 90 00. A send id prefix is echoed. Frames that
 * fail the check or hold no command get no answer.
 */
public class AudioJackReader {
    private static final int SAMPLE_RATE = 44100;
    private static final short LEVEL = 12000;
    private static final byte[] OK = {(byte) 0x90, 0x00};

    private final String pn;
    private final List<Integer> symbols = new ArrayList<>();
    private int runSign = 0;
    private int runLength = 0;
    private int samplesPerSymbol = 0;
    private short[] answer = new short[0];
    private int answerPos = 0;
    private int responseDelay = 0;
    private int responsePreLength = 100;

    public AudioJackReader(String pn) {
        this.pn = pn;
    }

    public synchronized int getResponseDelay() {
        return responseDelay;
    }

    public synchronized int getResponsePreLength() {
        return responsePreLength;
    }

    /**
     * What the phone plays. The first run of a frame's preamble is one symbol long and sets the
     * symbol length.
     */
    public synchronized void hear(byte[] pcm) {
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int sign = Integer.signum(BufferUtil.toShort(pcm[i], pcm[i + 1]));
            if (sign != runSign) {
                endRun();
                runSign = sign;
                runLength = 0;
            }
            runLength++;
        }
        byte[] frame = readFrame();
        if (frame != null) {
            answer(frame);
            symbols.clear();
            runSign = 0;
            runLength = 0;
            samplesPerSymbol = 0;
        }
    }

    /**
     * What the phone records: the pending answer, then silence. A real recording blocks until the
     * samples are there; a short pause stands for that.
     */
    public int record(short[] buffer, int offset, int length) {
        synchronized (this) {
            for (int i = 0; i < length; i++) {
                buffer[offset + i] = answerPos < answer.length ? answer[answerPos++] : 0;
            }
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return length;
    }

    private void endRun() {
        if (runSign == 0) {
            return;
        }
        if (samplesPerSymbol == 0) {
            samplesPerSymbol = runLength;
        }
        for (int n = Math.round((float) runLength / samplesPerSymbol); n > 0; n--) {
            symbols.add(runSign);
        }
    }

    private int symbol(int i) {
        return symbols.get(i);
    }

    /**
     * The bytes between the first sync and the stop; null while the stop has not been heard.
     */
    private byte[] readFrame() {
        int size = symbols.size();
        int i = 0;
        while (i + 3 < size && !(symbol(i) == symbol(i + 1) && symbol(i + 2) == -symbol(i)
                && symbol(i + 3) == symbol(i))) {
            i++;
        }
        int last = i + 3 < size ? symbol(i + 3) : 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (i += 4; i + 3 < size; ) {
            if (symbol(i) == symbol(i + 1)) {
                if (symbol(i + 2) == symbol(i + 1)) {
                    return bytes.toByteArray();
                }
                last = symbol(i + 3);
                i += 4;
                continue;
            }
            if (i + 16 > size) {
                return null;
            }
            int value = 0;
            for (int bit = 0; bit < 8; bit++, i += 2) {
                if (symbol(i) == last) {
                    value |= 1 << bit;
                }
                last = symbol(i + 1);
            }
            bytes.write(value);
        }
        return null;
    }

    private void answer(byte[] frame) {
        if (!BufferUtil.checkCrc(frame, frame.length)) {
            return;
        }
        int start = frame.length > 4 && frame[1] == (byte) ~frame[0] && frame[2] == (byte) 0xF0 ? 2 : 0;
        byte[] command = Arrays.copyOfRange(frame, start, frame.length - 2);
        byte[] reply = reply(command);
        if (reply == null) {
            return;
        }
        byte[] out = new byte[start + reply.length];
        System.arraycopy(frame, 0, out, 0, start);
        System.arraycopy(reply, 0, out, start, reply.length);
        int symbolRate = SAMPLE_RATE / samplesPerSymbol;
        short[] signal = FrameConfig.encode(BufferUtil.appendCrc(out, out.length), samplesPerSymbol,
                responsePreLength * symbolRate / 2000, 20, LEVEL, (short) -LEVEL);
        int delay = responseDelay * SAMPLE_RATE / 1000;
        answer = new short[delay + signal.length];
        System.arraycopy(signal, 0, answer, delay, signal.length);
        answerPos = 0;
    }

    private byte[] reply(byte[] command) {
        if (command.length < 5 || command[0] != (byte) 0xF0) {
            return null;
        }
        int value = command.length > 6 ? ((command[5] & 0xff) << 8) | (command[6] & 0xff) : 0;
        switch (command[1] & 0xff) {
            case 0xC0:
                return concat(pn.getBytes(StandardCharsets.US_ASCII), OK);
            case 0xC6:
                responseDelay = value;
                return OK;
            case 0xC7:
                responsePreLength = value;
                return OK;
            case 0xBF:
                return OK;
            case 0xC3:
                return concat(Arrays.copyOfRange(command, 5, Math.min(command.length, 5 + (command[4] & 0xff))), OK);
            default:
                return null;
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
