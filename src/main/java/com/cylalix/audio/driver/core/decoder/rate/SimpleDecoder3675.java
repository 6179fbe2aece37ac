/*
 * A BaseDecoder with groupSize 12, so searches span (12 + 3) * 3 = 45 samples, and with wider
 * width bands.
 */
package com.cylalix.audio.driver.core.decoder.rate;

import com.cylalix.audio.driver.core.decoder.util.Segment;

public class SimpleDecoder3675 extends BaseDecoder {

    public SimpleDecoder3675(DecodeSession sink) {
        super(sink);
        groupSize = 12;
    }

    /**
     * A width end - start of up to 16 gives one pulse, 17 to 28 two, and 29 to 40 three; anything
     * wider pushes 0 and returns 0.
     */
    @Override
    protected int measureSegment(Segment m) {
        int bitCount = 0;
        int w1 = m.end - m.start;
        if (w1 <= 16) {
            pushPulse(m.positive ? 1 : -1);
            m.bitCount = 1;
            return 1;
        }

         if (w1 < 16) {
            pushPulse(0);
            m.bitCount = bitCount;
            return bitCount;
        }
        if (w1 <= 28) {
            pushPulse(m.positive ? 1 : -1);
            pushPulse(m.positive ? 1 : -1);
            m.bitCount = 2;
            return 2;
        }
        if (w1 <= 40) {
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

}
