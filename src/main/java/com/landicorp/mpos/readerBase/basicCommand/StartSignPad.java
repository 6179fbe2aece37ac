package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

/**
 * The cardholder signs on the reader's pad. Request: the attribute code (shown with the pad),
 * seconds to wait. Reply: the signature image.
 */
public class StartSignPad extends BaseCommandCell {
    public byte[] attributeCode;
    public byte timeOut;
    public BasicReaderListeners.GetSignImageListener getSignImageListener;

    public StartSignPad() {
        super("E207");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        if (attributeCode != null) {
            // A null attribute code leaves DF01 out; the timeout is always sent.
            addDataCell("DF01", StringUtil.byte2HexStr(attributeCode));
        }
        // timeOut is a signed byte, but %02X prints byte values unsigned, so 200 seconds stored as
        // (byte) 200 goes out as "C8".
        addDataCell("DF02", String.format("%02X", timeOut));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        // The reply is the image itself, so it is passed on raw rather than parsed as TLVs.
        getSignImageListener.onGetSignImageSucc(respRawData);
    }
}
