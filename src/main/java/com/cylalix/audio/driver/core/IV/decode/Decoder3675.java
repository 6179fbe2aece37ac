/*
 * Decoder used at 12 samples per symbol, for example 44100 Hz with baudrate code 0. It maps the
 * run length, end minus start, to bits: up to 16 gives 1, 17–28 gives 2, 29–40 gives 3, and above
 * 40 gives 0 with a single 0 appended. The result is stored in frame.bitCount and returned to the
 * base thread.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.util.DebugLog;
import com.cylalix.audio.driver.core.IV.util.FrameBuffer;

import java.util.LinkedList;

/**
 * Decoder - 3675 波特率下的解码器
 */
public class Decoder3675 extends FrameFindThread {
    
    public Decoder3675(LinkedList frames, DecodeManager owner) {
        super(frames, owner);
        // Set equal to the 12 samples per symbol that DecodeFactory selects this decoder for.
        SCAN_MARGIN = 12;
    }
    
    @Override
    protected int classifyPeek(FrameBuffer frame) {
        int bits = 0;
        int frameLen = frame.endIndex - frame.startIndex;
		DebugLog.log(frameLen + "/" + windowLength + "/" + windowStart);
        // Every length up to 16, including zero, counts as one bit, so the later >= 16 tests never
        // decide a case. A length of 30, for example, falls to the third branch and gives 3 bits.
        if (frameLen <= 16) {
            bits = 1;
            appendValue( frame.bitValue ? 1 : -1 );
        } else if (frameLen >= 16 && frameLen <= 28) {
            bits = 2;
            appendValue( frame.bitValue ? 1 : -1 );
            appendValue( frame.bitValue ? 1 : -1 );
        } else if (frameLen >= 16 && frameLen <= 40) {
            bits = 3;
            appendValue( frame.bitValue ? 1 : -1 );
            appendValue( frame.bitValue ? 1 : -1 );
            appendValue( frame.bitValue ? 1 : -1 );
        } else {
            appendValue(0);
        }
        frame.bitCount = bits;
        return bits;
    }
	
}
