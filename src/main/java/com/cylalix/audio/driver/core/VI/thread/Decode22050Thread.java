/*
 * Turns each detected range into signed symbols by its length in samples, measured as endIndex
 * minus startIndex. Lengths 4 to 8 give one symbol, 9 to 15 give two and 16 to 20 give three, each
 * +1 for a positive range and -1 otherwise. Shorter or longer ranges push a single 0.
 */
package com.cylalix.audio.driver.core.VI.thread;

import com.cylalix.audio.driver.core.VI.common.DecodeBuffer;

import java.util.LinkedList;

public class Decode22050Thread extends SyncDecodeThread
{
    /**
     * 构造函数
     * 
     * @param q 队列
     * @param dm 解码管理
     */
    public Decode22050Thread(LinkedList q, DecodeManager dm)
    {
        super(q, dm);
        // Six matches the samples-per-feature quotient that DecodeFactory maps to this decoder.
        scanPadding = 6;

    }

    @Override
    protected int emitSymbols(DecodeBuffer dbc)
    {
        // 体长度
        int t = dbc.endIndex - dbc.startIndex;
        // 最短 距离
        if (t < 4)
        {
            pushSymbol(0);
            return 0;
        }
        else if (t <= 8)
        {
            // 解为一个符号
            pushSymbol(dbc.positive ? 1 : -1);
            dbc.symbols = 1;
            return 1;
        }
        else if (t <= 15)
        {
            // 解为两个符号
            pushSymbol(dbc.positive ? 1 : -1);
            pushSymbol(dbc.positive ? 1 : -1);
            // For example, a range from index 10 to 22 has length 12 and pushes two symbols.
            dbc.symbols = 2;
            return 2;
        }
        else if (t <= 20)
        {
            // 解为三个符号
            pushSymbol(dbc.positive ? 1 : -1);
            pushSymbol(dbc.positive ? 1 : -1);
            pushSymbol(dbc.positive ? 1 : -1);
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
