/*
 * Maps pulse widths to symbols for the six-samples-per-symbol decoder; FrameFindThread does the
 * peak search and keeps the symbols.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.engine.util.FrameBuffer;

import java.util.LinkedList;

public class Decoder22050 extends FrameFindThread {


    public Decoder22050(LinkedList audioBuf, DecodeManager manager) {
        super(audioBuf, manager);
        SEARCH_SPAN = 6;
    }

    @Override
    protected int emitBits(FrameBuffer pb) {

        int bytesEmitted = 0;
        // The width excludes the end sample. Under 4 adds a 0 symbol and returns before bitCount
        // is written. 4 to 8 gives one symbol, 9 to 15 two, 16 to 20 three, and anything wider a 0
        // symbol.
        int pulseWidth = pb.endIndex - pb.startIndex;
        if (pulseWidth < 4) {
            // 脉宽过短，不记录位数直接返回
            addSymbol(0);
            return bytesEmitted;
        } else if (pulseWidth <= 8) {
            addSymbol(pb.positive ? 1 : -1);
            bytesEmitted = 1;
        } else if (pulseWidth <= 15) {
            addSymbol(pb.positive ? 1 : -1);
            addSymbol(pb.positive ? 1 : -1);
            bytesEmitted = 2;
        } else if (pulseWidth <= 20) {
            addSymbol(pb.positive ? 1 : -1);
            addSymbol(pb.positive ? 1 : -1);
            addSymbol(pb.positive ? 1 : -1);
            bytesEmitted = 3;
        } else {
            // 取消之前所做的工作，直接返回
            addSymbol(0);
        }
        pb.bitCount = bytesEmitted;
        return bytesEmitted;
    }

}
