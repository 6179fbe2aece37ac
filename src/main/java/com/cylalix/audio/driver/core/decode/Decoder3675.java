/*
 * Maps pulse widths to symbols for the twelve-samples-per-symbol decoder; FrameFindThread does the
 * peak search and keeps the symbols.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.engine.util.DebugLog;
import com.cylalix.audio.driver.core.engine.util.FrameBuffer;

import java.util.LinkedList;

public class Decoder3675 extends FrameFindThread {


    public Decoder3675(LinkedList audioBuf, DecodeManager manager) {
        super(audioBuf, manager);
        SEARCH_SPAN = 12;
    }

    /**
     * 判断脉宽所对应的多少数据位
     */
    @Override
    protected int emitBits(FrameBuffer foundPeek) {
        int bytesEmitted = 0;
        // The width excludes the end sample, and 16 falls in the first branch. So 0 to 16 gives
        // one symbol, 17 to 28 two, 29 to 40 three, and anything wider a 0 symbol with bitCount 0.
        // Example: start 100 and end 124 give 24, which is two symbols.
        int pulseWidth = foundPeek.endIndex - foundPeek.startIndex;
        DebugLog.trace(String.valueOf(pulseWidth) + "/" + symbolCount + "/"
                + symbolStart);
        if (pulseWidth <= 16) {
            addSymbol(foundPeek.positive ? 1 : -1);
            bytesEmitted = 1;
        } else if (pulseWidth >= 16 && pulseWidth <= 28) {
            addSymbol(foundPeek.positive ? 1 : -1);
            addSymbol(foundPeek.positive ? 1 : -1);
            bytesEmitted = 2;
        } else if (pulseWidth > 28 && pulseWidth <= 40) {
            addSymbol(foundPeek.positive ? 1 : -1);
            addSymbol(foundPeek.positive ? 1 : -1);
            addSymbol(foundPeek.positive ? 1 : -1);
            bytesEmitted = 3;
        } else {
            // 取消之前所做的工作，直接返回
            addSymbol(0);
        }
        foundPeek.bitCount = bytesEmitted;
        return bytesEmitted;
    }

}
