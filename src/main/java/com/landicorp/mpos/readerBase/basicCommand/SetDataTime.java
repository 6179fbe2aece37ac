/*
 * Sets the reader's clock. toBytes encodes dateTime in the command's charset and sends it as hex
 * under DF01, so 14 ASCII digits become 28 hex digits. A success reply only calls the listener.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

/** Sets the reader's clock. Request: the date and time text (yyyyMMddHHmmss). */
public class SetDataTime extends BaseCommandCell {
    public String dateTime;
    public BasicReaderListeners.SetDateTimeListener onSetDateTimeListener;

    public SetDataTime() {
        super("E103");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        addDataCell("DF01", TlvUtils.toHex(dateTime, mCharsetName));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        onSetDateTimeListener.onSetDateTimeSucc();
    }
}
