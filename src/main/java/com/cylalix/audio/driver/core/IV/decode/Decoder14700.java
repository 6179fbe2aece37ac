/*
 * Decoder used when the sample rate gives 3 samples per symbol, for example 44100 Hz with baudrate
 * code 3. Each run between peaks is turned into 1 to 3 bits of its polarity by its inclusive
 * length, with +1 or -1 appended once per bit and a single 0 appended for overlong runs.
 * advancePeek stops at the first run that yields no bits and otherwise rotates the two frame
 * buffers.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.util.DebugLog;
import com.cylalix.audio.driver.core.IV.util.FrameBuffer;
import com.cylalix.audio.driver.core.IV.util.SyncLock;

import java.util.LinkedList;

/**
 * Decoder - 14700 波特率下的解码器
 */
public class Decoder14700  extends FrameFindThread {

    public Decoder14700(LinkedList frames, DecodeManager owner) {
        super(frames, owner);
        // Set equal to the 3 samples per symbol that DecodeFactory selects this decoder for.
        SCAN_MARGIN = 3;
    }

    /**
     * 查找下一个窗口(连续的心跳帧和数据帧)
     */
    @Override
    protected int advancePeek() {
        SyncLock.lock();
        if (findNextPeek() == -1) {
            setStage(0);
            return 0;
        }
        int bits = classifyPeek(nextPeek);
        // A run classified as 0 bits stops the advance in the same way as finding no peak.
        if (bits == 0) {
            setStage(0);
            return 0;
        }
        nextPeek.complete = true;
        // The two FrameBuffer objects are swapped instead of copied. currentIndex is then taken
        // from the buffer that was current before the swap.
        FrameBuffer t = currentPeek;
        currentPeek = nextPeek;
        nextPeek = t;
        currentIndex = nextPeek.endIndex;

        SyncLock.unlock();
        return 0;
    }

    @Override
    protected int classifyPeek(FrameBuffer frame) {
        int bits = 0;
        // Length counts both ends, unlike the other decoders: start 10 and end 15 give 6, which is
        // 2 bits; anything over 11 gives 0 bits.
        int frameLen = (frame.endIndex - frame.startIndex) + 1;
        DebugLog.log(frameLen + "/" + windowLength + "/" + windowStart);
        if (frameLen <= 4) {
            bits = 1;
            appendValue(frame.bitValue ? 1 : -1);
        } else if (frameLen <= 7) {
            bits = 2;
            appendValue(frame.bitValue ? 1 : -1);
            appendValue(frame.bitValue ? 1 : -1);
        } else if (frameLen <= 11) {
            bits = 3;
            appendValue(frame.bitValue ? 1 : -1);
            appendValue(frame.bitValue ? 1 : -1);
            appendValue(frame.bitValue ? 1 : -1);
        } else {
            appendValue(0);
        }
        frame.bitCount = bits;
        return bits;
    }
}
