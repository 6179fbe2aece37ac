package com.cylalix.audio.driver.core.decoder.rate;

import com.cylalix.audio.driver.core.decoder.util.DebugLog;
import com.cylalix.audio.driver.core.decoder.util.Profiler;
import com.cylalix.audio.driver.core.decoder.util.Segment;

import java.util.LinkedList;

/**
 * Decoder with groupSize 3 that turns segment widths into one to three repeated symbols.
 */
public class Decoder14700 extends FrameFinder {

    public Decoder14700(LinkedList<short[]> pendingBuffers, DecodeSession sink) {
        super(pendingBuffers, sink);
        scanWindow = 3;
    }

    @Override
    protected int advanceMatch() {
        Profiler.start();

        // On a missing peak or an unclassifiable width, the state drops to 0 so searching starts
        // over.
        int nextPeekIndex = findNextPeek();

        if (nextPeekIndex == -1) {
            setState(0);
            return 0;
        }
        if (classifyMatch(this.nextMatch) == 0) {
            setState(0);
            return 0;
        }
        nextMatch.valid = true;
        // The two Segment objects swap so the old current one is reused as the next scratch
        // buffer. The refill keeps samples from its end, so the current match survives a shift;
        // the next search starts at the current match's end.
        Segment tempMatch = currentMatch;
        currentMatch = nextMatch;
        nextMatch = tempMatch;
        currentIndex = nextMatch.end;

        Profiler.stop();
        return 0;
    }

    @Override
    protected int classifyMatch(Segment m) {
        int bitCount = 0;
        // Width counts both ends, e.g. start 10 and end 13 give 4, which is one symbol.
        int w1 = m.end - m.start + 1;

        DebugLog.record(
                      w1 + "/" + windowEnd + "/" + windowStart);

        if (w1 <= 4) {
            pushSymbol(m.positive ? 1 : -1);
            m.bitCount = 1;
            return 1;
        }
        if (w1 <= 7) {
            pushSymbol(m.positive ? 1 : -1);
            pushSymbol(m.positive ? 1 : -1);
            m.bitCount = 2;
            return 2;
        }
        if (w1 <= 11) {
            pushSymbol(m.positive ? 1 : -1);
            pushSymbol(m.positive ? 1 : -1);
            pushSymbol(m.positive ? 1 : -1);
            m.bitCount = 3;
            return 3;
        }
        // Anything wider than 11 pushes a 0 symbol and returns 0, which advanceMatch treats as
        // failure.
        pushSymbol(0);
        m.bitCount = bitCount;
        return bitCount;
    }
}
