/*
 * Asks the reader to take an amount on its keypad. The timeout, set through setTimeout, is sent as
 * DF01. The reply carries the amount bare; it is decoded as text in the command's charset and
 * handed to the listener.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

import java.nio.charset.Charset;

/** The amount is keyed in on the reader. Request: seconds to wait. Reply: the amount as text. */
public class ReadAmount extends BaseCommandCell {
    private byte timeout;
    private BasicReaderListeners.ReadAmountListener readAmountListener;

    public ReadAmount() {
        super("E208");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    public void setTimeout(byte timeout) {
        this.timeout = timeout;
    }

    public void setReadAmountListener(BasicReaderListeners.ReadAmountListener readAmountListener) {
        this.readAmountListener = readAmountListener;
    }

    @Override
    public byte[] toBytes() {
        // %02X prints a byte as two unsigned hex digits, so 60 seconds goes out as 3C and (byte)
        // 200 as C8.
        addDataCell("DF01", String.format("%02X", timeout));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        readAmountListener.onReadAmount(new String(respRawData, Charset.forName(mCharsetName)));
    }
}
