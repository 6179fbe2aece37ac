package com.newland.device.util;

/**
 * The check byte of a reader frame. The commit doesn't say how the reader checks its frames;
 * an XOR of the bytes is chosen, and the stand-in reader shares it.
 */
public final class Checksum {

    private Checksum() {
    }

    /**
     * XOR of data from start up to end.
     */
    public static byte compute(byte[] data, int start, int end) {
        // end is exclusive; start equal to end gives 0.
        byte sum = 0;
        for (int i = start; i < end; i++) {
            // XOR ignores order and cancels itself: 0x12 and 0x34 give 0x26, and a range including
            // its own check byte gives 0.
            sum ^= data[i];
        }
        return sum;
    }
}
