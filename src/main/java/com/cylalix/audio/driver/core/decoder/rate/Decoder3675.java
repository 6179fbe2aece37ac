/*
 * Width classifier for the decoder that DecoderFactory builds when the rate quotient is 12; it
 * sets scanWindow to 12 and overrides classifyMatch, logging each width with the window bounds.
 */
package com.cylalix.audio.driver.core.decoder.rate;

import com.cylalix.audio.driver.core.decoder.util.DebugLog;
import com.cylalix.audio.driver.core.decoder.util.Segment;

import java.util.LinkedList;

public class Decoder3675 extends FrameFinder {

    public Decoder3675(LinkedList<short[]> pendingBuffers, DecodeSession sink) {
        super(pendingBuffers, sink);
        scanWindow = 12;
    }

    /**
     * A width end - start of at most 16 yields one pulse, 17 to 28 two, and 29 to 40 three; for
     * example, 20 pushes two pulses of the match's sign. Wider runs push 0 and return 0.
     */
    @Override
    protected int classifyMatch(Segment m) {
        int bitCount = 0;
        int w1 = m.end - m.start;
        DebugLog.record( w1 + "/" + windowEnd + "/" + windowStart);
        if (w1 <= 16) {
            pushSymbol(m.positive ? 1 : -1);
            m.bitCount = 1;
            return 1;
        }
        if (w1 <  16) {
            pushSymbol(0);
            m.bitCount = 0;
            return 0;
        }
        if (w1 <= 28) {
            pushSymbol(m.positive ? 1 : -1);
            pushSymbol(m.positive ? 1 : -1);
            m.bitCount = 2;
            return 2;
        }
        if (w1 <= 40) {
            pushSymbol(m.positive ? 1 : -1);
            pushSymbol(m.positive ? 1 : -1);
            pushSymbol(m.positive ? 1 : -1);
            m.bitCount = 3;
            return 3;
        }
        pushSymbol(0);
        m.bitCount = bitCount;
        return bitCount;
    }
}
