package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

import java.nio.charset.Charset;

/** Reads the card number of the card presented. Reply: the PAN as text. */
public class GetPanOperation extends BaseCommandCell {
    public BasicReaderListeners.GetPANListener getPANListener;

    public GetPanOperation() {
        super("E202");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    protected void processResponseData() {
        // The raw reply is the PAN itself, decoded whole in mCharsetName without any TLV parsing.
        getPANListener.onGetPANSucc(new String(respRawData, Charset.forName(mCharsetName)));
    }
}
