/*
 * Classifies pulse lengths at six samples per bit, and sets the shared static searchWindow to 6 on
 * construction.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.V.util.PulseRange;

import java.util.LinkedList;

public class Decoder22050 extends SyncFindThread {
    public Decoder22050(LinkedList<short[]> sampleHolder, DecodeManager mng) {
        super(sampleHolder, mng);
        SyncFindThread.searchWindow = 6;
    }

    @Override
    protected int scanPulses(PulseRange pulse) {
        int bits;
        // Uses the exclusive length end - start. Under 4 pushes 0 without setting bitCount; 4–8
        // gives one bit, 9–15 two, 16–20 three, and over 20 pushes 0. A length of 12 yields two
        // bits of the pulse's level.
        int pulseCount = pulse.end - pulse.start;
        if (pulseCount < 4) {
            pushBit(0);
            return 0;
        }
        if (pulseCount <= 8) {
            pushBit(pulse.high ? 1 : -1);
            pulse.bitCount = 1;
            return 1;
        }
        if (pulseCount <= 15) {
            pushBit(pulse.high ? 1 : -1);
            pushBit(pulse.high ? 1 : -1);
            bits = 2;
        } else if (pulseCount > 20) {
            pushBit(0);
            pulse.bitCount = 0;
            return 0;
        } else {
            pushBit(pulse.high ? 1 : -1);
            pushBit(pulse.high ? 1 : -1);
            pushBit(pulse.high ? 1 : -1);
            bits = 3;
        }
        pulse.bitCount = bits;
        return bits;
    }
}
