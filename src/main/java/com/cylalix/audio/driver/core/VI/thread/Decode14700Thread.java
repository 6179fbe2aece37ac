package com.cylalix.audio.driver.core.VI.thread;

import com.cylalix.audio.driver.core.VI.common.DebugInfo;
import com.cylalix.audio.driver.core.VI.common.DecodeBuffer;
import com.cylalix.audio.driver.core.VI.common.DecodeControl;

import java.util.LinkedList;

/**
 * Decoder used when the samples per feature come to 3; each run length in samples is turned into a
 * count of repeated symbols.
 */
public class Decode14700Thread extends SyncDecodeThread
{
    /**
     * 构造方法
     * 
     * @param q 队列
     * @param dm 解码管理
     */
    public Decode14700Thread(LinkedList q, DecodeManager dm)
    {
        super(q, dm);
        // scanPadding equals the samples-per-feature value that DecodeFactory maps to this class,
        // and the same holds for the 6 and 12 decoders.
        scanPadding = 3;

    }

    @Override
    protected int advanceRange()
    {
        DecodeControl.markStart();

        // 寻找下一个数据范围
        if (findNextRange() == -1)
        {
            setState(0);
            return 0;
        }

        // 解码发射符号
        if (emitSymbols(nextRange) == 0)
        {
            // 解码发射符号失败
            setState(0);
            return 0;
        }

        // The decoded range becomes current and the old current buffer is reused as the next one,
        // so no buffer is allocated per range.
        nextRange.handled = true;
        DecodeBuffer temp = currentRange;
        currentRange = nextRange;
        nextRange = temp;
        // nextRange now holds the previous range. The refill keeps samples from its end, so the
        // current range survives a shift; scanning starts at the current range's end.
        sampleIndex = nextRange.endIndex;

        DecodeControl.markEnd();

        return 0;
    }

    /**
     * 按数据范围长度解出符号
     */
    @Override
    protected int emitSymbols(DecodeBuffer dbc)
    {
        int i = 0;
        // The length is inclusive here, unlike the other decoders; start 10 and end 16 give 7,
        // which makes two symbols.
        int t = dbc.endIndex - dbc.startIndex + 1;
        DebugInfo.print(t + "/" + this.symbolCount + "/" + this.symbolStart);
        if (t <= 4)
        {
            // 解为一个符号
            pushSymbol(dbc.positive ? 1 : -1);
            dbc.symbols = 1;
            return 1;
        }
        else if (t <= 7)
        {
            // 解为两个符号
            pushSymbol(dbc.positive ? 1 : -1);
            pushSymbol(dbc.positive ? 1 : -1);
            i = 2;
        }
        else if (t <= 11)
        {
            // 解为三个符号
            pushSymbol(dbc.positive ? 1 : -1);
            pushSymbol(dbc.positive ? 1 : -1);
            pushSymbol(dbc.positive ? 1 : -1);
            i = 3;
        }
        else
        {
            // Runs longer than 11 samples push a single 0 and report 0 symbols.
            pushSymbol(0);
            i = 0;
        }
        dbc.symbols = i;
        return i;
    }

}
