/*
 * Maps a range's length, endIndex minus startIndex, to repeated +1 or -1 symbols by its sign. It
 * also logs the length with the running symbol count and start. Lengths up to 16 give one symbol,
 * 17 to 28 give two and 29 to 40 give three. Above 40 a single 0 is pushed and the range counts as
 * no symbols.
 */
package com.cylalix.audio.driver.core.VI.thread;

import com.cylalix.audio.driver.core.VI.common.DebugInfo;
import com.cylalix.audio.driver.core.VI.common.DecodeBuffer;

import java.util.LinkedList;

public class Decode3675Thread extends SyncDecodeThread
{
    /**
     * 构造函数
     * 
     * @param q 队列
     * @param dm 解码管理
     */
    public Decode3675Thread(LinkedList q, DecodeManager dm)
    {
        super(q, dm);
        // Twelve matches the samples-per-feature quotient that DecodeFactory maps to this decoder.
        scanPadding = 12;
    }

    @Override
    protected int emitSymbols(DecodeBuffer dbc)
    {
        int length = dbc.endIndex - dbc.startIndex;
        DebugInfo.print(length + "/" + this.symbolCount + "/" + this.symbolStart);
        if (length <= 16)
        {
            // 解为一个符号
            pushSymbol(dbc.positive ? 1 : -1);
            dbc.symbols = 1;
            return 1;
        }
        else if (length >= 16 && length <= 28)
        {
            // 解为两个符号
            pushSymbol(dbc.positive ? 1 : -1);
            pushSymbol(dbc.positive ? 1 : -1);
            dbc.symbols = 2;
            return 2;
        }
        else if (length <= 40)
        {
            // 解为三个符号
            pushSymbol(dbc.positive ? 1 : -1);
            pushSymbol(dbc.positive ? 1 : -1);
            pushSymbol(dbc.positive ? 1 : -1);
            // For example, a range from index 100 to 130 has length 30 and pushes three symbols.
            dbc.symbols = 3;
            return 3;
        }
        else
        {
            pushSymbol(0);
            dbc.symbols = 0;
            return 0;
        }
    }
}
