/*
 * Decodes audio at three samples per bit by turning each pulse range (a start, an end and a high
 * or low level) into bits. scanPulses maps the range's length to one, two or three copies of its
 * level (+1 high, -1 low) or to a 0 marker, and records that count in the range. processNextWindow
 * fetches the next range, classifies it, then swaps it into curWindow and resumes the search from
 * its end. The constructor sets the static searchWindow, which every SyncFindThread shares.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.V.util.DecodeLog;
import com.cylalix.audio.driver.core.V.util.PulseRange;
import com.cylalix.audio.driver.core.V.util.Stats;

import java.util.LinkedList;

public class Decoder14700 extends SyncFindThread {
    public Decoder14700(LinkedList<short[]> sampleHolder, DecodeManager mng) {
        super(sampleHolder, mng);
        SyncFindThread.searchWindow = 3;
    }

    @Override
    protected int scanPulses(PulseRange pulse) {
        // Here end is inclusive, so a range from 10 to 15 counts 6 samples and yields two bits.
        // Lengths 1–4 give one bit, 5–7 give two, 8–11 give three, and longer ranges push 0 and
        // return 0.
        int pulseCount = pulse.end - pulse.start + 1;
        DecodeLog.log(String.valueOf(pulseCount) + "/" + readIndex + "/" + pulseStart);
        if (pulseCount <= 4) {
            pushBit(pulse.high ? 1 : -1);
            pulse.bitCount = 1;
            return 1;
        }
        int bits;
        if (pulseCount <= 7) {
            pushBit(pulse.high ? 1 : -1);
            pushBit(pulse.high ? 1 : -1);
            bits = 2;
        } else if (pulseCount <= 11) {
            pushBit(pulse.high ? 1 : -1);
            pushBit(pulse.high ? 1 : -1);
            pushBit(pulse.high ? 1 : -1);
            bits = 3;
        } else {
            bits = 0;
            pushBit(0);
        }
        pulse.bitCount = bits;
        return bits;
    }

    @Override
    protected int processNextWindow() {
        Stats.begin();
        if (peekNextIndex() == -1) {
            setState(0);
            return 0;
        }
        if (scanPulses(this.nextWindow) == 0) {
            setState(0);
            return 0;
        }
        this.nextWindow.handled = true;
        PulseRange temp = this.curWindow;
        this.curWindow = this.nextWindow;
        this.nextWindow = temp;
        this.searchIndex = this.nextWindow.end;
        Stats.end();
        return 0;
    }
}
