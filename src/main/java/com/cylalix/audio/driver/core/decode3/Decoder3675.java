/*
 * Classifies pulse lengths at twelve samples per bit, and sets the shared static searchWindow to
 * 12 on construction.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.V.util.DecodeLog;
import com.cylalix.audio.driver.core.V.util.PulseRange;

import java.util.LinkedList;

public class Decoder3675 extends SyncFindThread {
    public Decoder3675(LinkedList<short[]> sampleHolder, DecodeManager mng) {
        super(sampleHolder, mng);
        SyncFindThread.searchWindow = 12;
    }

    @Override
    protected int scanPulses(PulseRange pulse) {
        // Uses the exclusive length. Up to 16 gives one bit, 17–28 two, 29–40 three, and anything
        // longer pushes 0 and returns 0. A length of exactly 16 is taken by the first branch, so
        // the later >= 16 test always holds when it is reached. A length of 24 yields two bits of
        // the pulse's level.
        int pulseCount = pulse.end - pulse.start;
        DecodeLog.log(String.valueOf(pulseCount) + "/" + readIndex + "/" + pulseStart);
        if (pulseCount <= 16) {
            pushBit(pulse.high ? 1 : -1);
            pulse.bitCount = 1;
            return 1;
        }
        if (pulseCount >= 16) {
            if (pulseCount <= 28) {
                pushBit(pulse.high ? 1 : -1);
                pushBit(pulse.high ? 1 : -1);
                pulse.bitCount = 2;
                return 2;
            }
            if (pulseCount <= 40) {
                pushBit(pulse.high ? 1 : -1);
                pushBit(pulse.high ? 1 : -1);
                pushBit(pulse.high ? 1 : -1);
                pulse.bitCount = 3;
                return 3;
            }
        }
        pushBit(0);
        pulse.bitCount = 0;
        return 0;
    }
}
