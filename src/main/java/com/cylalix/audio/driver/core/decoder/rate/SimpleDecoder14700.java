/*
 * A BaseDecoder for narrow runs: groupSize 3 gives an 18-sample search window, and run widths are
 * counted inclusive of both ends.
 */
package com.cylalix.audio.driver.core.decoder.rate;

import com.cylalix.audio.driver.core.decoder.util.DebugLog;
import com.cylalix.audio.driver.core.decoder.util.Profiler;
import com.cylalix.audio.driver.core.decoder.util.Segment;

public class SimpleDecoder14700 extends BaseDecoder {

    public SimpleDecoder14700(DecodeSession sink) {
        super(sink);
        groupSize = 3;
    }

    /**
     * An inclusive width end - start + 1 of at most 4 pushes one pulse, 5 to 7 two, and 8 to 11
     * three; a run from 10 to 15 has width 6 and pushes two. Wider runs push 0 and return 0, which
     * sends stepDecode to idle.
     */
    @Override
    protected int measureSegment(Segment m) {
        int bitCount = 0;
        int w1 = m.end - m.start+1 ;

        DebugLog.record(w1 + "/" + pulseCount + "/" + pulseStart);
        if (w1 <= 4) {
            pushPulse(m.positive ? 1 : -1);
            m.bitCount = 1;
            return 1;
        }
        if (w1 <= 7) {
            pushPulse(m.positive ? 1 : -1);
            pushPulse(m.positive ? 1 : -1);
            m.bitCount = 2;
            return 2;
        }
        if (w1 <= 11) {
            pushPulse(m.positive ? 1 : -1);
            pushPulse(m.positive ? 1 : -1);
            pushPulse(m.positive ? 1 : -1);
            m.bitCount = 3;
            return 3;
        }
        pushPulse(0);
        m.bitCount = bitCount;
        return bitCount;
    }
    
    
    /**
     * Same step as the base version but without the null check on nextSegment: find the next run,
     * measure it, swap the segments, then continue from the older run's end.
     */
    @Override
    protected int stepDecode() {
        Profiler.start();

        int nextPeekIndex = findPeak();
        if (nextPeekIndex == -1) {
            setState(STATE_IDLE);
            return 0;
        }
        if (measureSegment(this.nextSegment) == 0) {
            setState(STATE_IDLE);
            return 0;
        }
        nextSegment.valid = true;
        Segment tempMatch = curSegment;
        curSegment = nextSegment;
        nextSegment = tempMatch;
        decodeIndex = nextSegment.end;

       
        Profiler.stop();
        return 0;
    }
    
}
