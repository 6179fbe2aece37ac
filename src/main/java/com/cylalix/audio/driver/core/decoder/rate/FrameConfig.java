package com.cylalix.audio.driver.core.decoder.rate;

import com.cylalix.audio.driver.core.decoder.util.BufferUtil;

/**
 * Encoder of driver D, the mirror of FrameFinder's line code. A symbol is a half ETU of one
 * level (3675 or 14700 symbols per second). A frame is a preamble, the sync a,a,-a,a, then each
 * byte least significant bit first as ETUs of two opposite halves (bit 1 when the first half
 * repeats the previous symbol), a sync after every 4 bytes, and the stop a,a,a,-a, where a is
 * the opposite of the previous symbol; then a tail. Preamble and tail, which the decoder only
 * needs to lock on, are chosen to alternate every symbol. preFrameSize and endFrameSize count
 * symbols.
 */
public class FrameConfig {
    public static int preLength = 100;
    public static int endLength = 100;
    public static int frameLenMode0 = 184;
    public static int frameLenMode3 = 735;
    public static int preFrameSize = 735;
    public static int endFrameSize = 735;
    /**
     * Static, so a change applies to every FrameConfig.
     */
    private static short maxValue = 30000;
    private static short minValue = -30000;

    /**
     * Kept from the last buildSignal so buildSequenceSignal uses the same symbol rate. It starts
     * at 3.
     */
    private int baudrate = 3;

    public static void setMaxValue(short value) {
        maxValue = value;
    }

    public static void setMinValue(short value) {
        minValue = value;
    }

    public short[] buildSignal(byte[] frame, int sampleRate, int baudrate) {
        this.baudrate = baudrate;
        // At 44100 Hz, 14700 gives 3 samples per symbol and 3675 gives 12. Integer division drops
        // any remainder.
        int symbolRate = baudrate == 3 ? 14700 : 3675;
        return encode(frame, sampleRate / symbolRate, preFrameSize, endFrameSize, maxValue, minValue);
    }

    /**
     * The resend request's layout is named nowhere; chosen: a one-byte frame holding the sequence
     * number.
     */
    public short[] buildSequenceSignal(int sequence, int sampleRate) {
        return buildSignal(BufferUtil.appendCrc(new byte[]{(byte) sequence}, 1), sampleRate, baudrate);
    }

    public static short[] encode(byte[] frame, int samplesPerSymbol, int preSymbols, int endSymbols,
                                 short high, short low) {
        int groups = (frame.length + 3) / 4;
        // For 5 bytes with 735-symbol preamble and tail, the size is 735 + 80 + 2*4 + 4 + 735 =
        // 1562.
        int[] symbols = new int[preSymbols + frame.length * 16 + groups * 4 + 4 + endSymbols];
        int n = 0;
        // Starting at -1 makes the first preamble symbol +1.
        int last = -1;
        for (int i = 0; i < preSymbols; i++) {
            last = -last;
            symbols[n++] = last;
        }
        // i runs up to frame.length so the stop follows the last byte. An empty frame gets only
        // the stop between preamble and tail.
        for (int i = 0; i <= frame.length; i++) {
            if (i % 4 == 0 || i == frame.length) {
                int a = -last;
                boolean stop = i == frame.length;
                symbols[n++] = a;
                symbols[n++] = a;
                symbols[n++] = stop ? a : -a;
                symbols[n++] = stop ? -a : a;
                // Later ETUs and syncs are referenced to the last symbol written.
                last = symbols[n - 1];
                if (stop) {
                    break;
                }
            }
            for (int bit = 0; bit < 8; bit++) {
                int first = ((frame[i] >> bit) & 1) == 1 ? last : -last;
                symbols[n++] = first;
                symbols[n++] = -first;
                last = -first;
            }
        }
        for (int i = 0; i < endSymbols; i++) {
            last = -last;
            symbols[n++] = last;
        }
        // If the symbol rate exceeds sampleRate, samplesPerSymbol is 0 and the signal is empty.
        short[] samples = new short[n * samplesPerSymbol];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = symbols[i / samplesPerSymbol] > 0 ? high : low;
        }
        return samples;
    }
}
