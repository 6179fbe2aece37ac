/*
 * Width classifier for the decoder that DecoderFactory creates when the rate quotient is 6; it
 * sets scanWindow to 6 and overrides only classifyMatch.
 */
package com.cylalix.audio.driver.core.decoder.rate;

import com.cylalix.audio.driver.core.decoder.util.Segment;

import java.util.LinkedList;

public class Decoder22050 extends FrameFinder {

    public Decoder22050(LinkedList<short[]> pendingBuffers, DecodeSession sink) {
        super(pendingBuffers, sink);
        scanWindow = 6;
    }

    /**
     * Maps the width end - start to pulses of the match's sign: 4 to 8 gives one pulse, 9 to 15
     * two, and 16 to 20 three, so a width of 12 pushes two. Other widths push 0 and return 0.
     */
    @Override
    protected int classifyMatch(Segment m) {
        int bitCount = 0;
        int w1 = m.end - m.start ;
        if(w1 < 4 ){
            pushSymbol(0);
            return bitCount;
        }
        if (w1<= 8) {
            pushSymbol(m.positive ? 1 : -1);
            m.bitCount = 1;
            return 1;
        }
        if (w1<= 15) {
            pushSymbol(m.positive ? 1 : -1);
            pushSymbol(m.positive ? 1 : -1);
            m.bitCount = 2;
            return 2;
        }
        if (w1 <= 20) {
            pushSymbol(m.positive ? 1 : -1);
            pushSymbol(m.positive ? 1 : -1);
            pushSymbol(m.positive ? 1 : -1);
            m.bitCount = 3;
            return 3;
        }
        pushSymbol(0);
        m.bitCount = 0;
        return bitCount;
    }
}
