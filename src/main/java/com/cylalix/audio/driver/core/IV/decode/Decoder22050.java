/*
 * Decoder used at 6 samples per symbol, for example 22050 Hz with baudrate code 0. It maps the run
 * length, end minus start, to bits: 4–8 gives 1, 9–15 gives 2, 16–20 gives 3, and below 4 or above
 * 20 gives 0 with a single 0 appended. For example, a length of 12 appends the run's polarity
 * twice and returns 2.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.util.FrameBuffer;

import java.util.LinkedList;

/**
 * Decoder - 22050 波特率下的解码器
 */
public class Decoder22050 extends FrameFindThread {

    public Decoder22050(LinkedList frames, DecodeManager owner) {
        super(frames, owner);
        // Set equal to the 6 samples per symbol that DecodeFactory selects this decoder for.
        SCAN_MARGIN = 6;
    }

    @Override
    protected int classifyPeek(FrameBuffer frame) {
        int frameLen = frame.endIndex - frame.startIndex;
        if (frameLen < 4) {
            appendValue(0);
            return 0;
        } else if (frameLen <= 8) {
            appendValue(frame.bitValue ? 1 : -1);
            frame.bitCount = 1;
            return 1;
        } else if (frameLen <= 15) {
            appendValue(frame.bitValue ? 1 : -1);
            appendValue(frame.bitValue ? 1 : -1);
            frame.bitCount = 2;
            return 2;
        } else if (frameLen <= 20) {
            appendValue(frame.bitValue ? 1 : -1);
            appendValue(frame.bitValue ? 1 : -1);
            appendValue(frame.bitValue ? 1 : -1);
            frame.bitCount = 3;
            return 3;
        } else {
            appendValue(0);
            frame.bitCount = 0;
            return 0;
        }

    }
}
