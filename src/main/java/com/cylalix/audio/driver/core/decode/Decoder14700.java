/*
 * Decodes the three-samples-per-symbol mode. Each pulse found by FrameFindThread's peak search
 * becomes one to three symbols whose sign follows the pulse polarity. advanceDecode finds the next
 * peak, converts it, and swaps the two reusable FrameBuffer objects.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.engine.util.DebugLog;
import com.cylalix.audio.driver.core.engine.util.DecodeTimer;
import com.cylalix.audio.driver.core.engine.util.FrameBuffer;

import java.util.LinkedList;

public class Decoder14700 extends FrameFindThread {


    public Decoder14700(LinkedList audioBuf, DecodeManager manager) {
        super(audioBuf, manager);
        SEARCH_SPAN = 3;
    }


    @Override
    protected int advanceDecode() {

        DecodeTimer.begin();
        int retval = 0;

        int nextPeekBytes = 0;

        // No peak, or a pulse too wide to classify, sets STATE_IDLE and ends this step.
        if (findNextPeak() != -1) {

            nextPeekBytes = emitBits(nextPeek);
        } else {
            // 进入等待接收完成动作
            setState(DecodeManager.STATE_IDLE);
            return retval;
        }

        if (nextPeekBytes == 0) {
            // 进入等待接收完成动作
            setState(DecodeManager.STATE_IDLE);
            return retval;

        }

        // Marks the peak handled and swaps the buffers; sampleIndex then takes the end of the peak
        // that was current before this step.
        nextPeek.handled = true;
        FrameBuffer fb = currentPeek;
        currentPeek = nextPeek;

        nextPeek = fb;
        sampleIndex = nextPeek.endIndex;
        DecodeTimer.end();
        return retval;
    }


    @Override
    protected int emitBits(FrameBuffer currentPeek) {
        int bytesEmitted = 0;


        // The width counts both ends. Example: start 10 and end 15 give 6, which is two symbols.
        // Above 11, a 0 symbol is added and 0 is returned.
        int pulseWidth = currentPeek.endIndex
                - currentPeek.startIndex + 1;
        DebugLog.trace(String.valueOf(pulseWidth) + "/" + symbolCount + "/"
                + symbolStart);
        if (pulseWidth <= 4) {
            addSymbol(currentPeek.positive ? 1 : -1); // 1
            bytesEmitted = 1;
        } else if (pulseWidth <= 7) {
            addSymbol(currentPeek.positive ? 1 : -1); // 2
            addSymbol(currentPeek.positive ? 1 : -1);
            bytesEmitted = 2;
        } else if (pulseWidth <= 11) {
            addSymbol(currentPeek.positive ? 1 : -1); // 3
            addSymbol(currentPeek.positive ? 1 : -1);
            addSymbol(currentPeek.positive ? 1 : -1);
            bytesEmitted = 3;
        } else {
            // 取消之前所做的工作，直接返回
            addSymbol(0);
        }
        currentPeek.bitCount = bytesEmitted;
        return bytesEmitted;
    }


}
