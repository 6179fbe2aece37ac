/*
 * Sends E106, with the caller's bytes when given, and returns the reader's random bytes as hex
 * through getRandomCodeListener.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

/** Asks the reader for random bytes. Request: the caller's input, if any. Reply: the random bytes. */
public class GetRandomNum extends BaseCommandCell {
    public byte[] inputParam;
    public BasicReaderListeners.GetRandomCodeListener getRandomCodeListener;

    public GetRandomNum() {
        super("E106");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        // When inputParam is null, no DF01 cell is added and the request carries no data.
        if (inputParam != null) {
            addDataCell("DF01", StringUtil.byte2HexStr(inputParam));
        }
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        // The raw reply is returned whole as a hex string rather than parsed as TLVs.
        getRandomCodeListener.onGetRandomCodeSucc(StringUtil.byte2HexStr(respRawData));
    }
}
