/*
 * Sends E102 and passes the reader's clock, as text, to onGetDateTimeListener.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

import java.nio.charset.Charset;

/** Reads the reader's clock. Reply: yyyyMMddHHmmss as text. */
public class GetDataTime extends BaseCommandCell {
    public BasicReaderListeners.GetDateTimeListener onGetDateTimeListener;

    public GetDataTime() {
        super("E102");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    protected void processResponseData() {
        // The raw reply is not a TLV list; it is decoded whole in mCharsetName to give the
        // yyyyMMddHHmmss string.
        onGetDateTimeListener.onGetDateTimeSucc(new String(respRawData, Charset.forName(mCharsetName)));
    }
}
