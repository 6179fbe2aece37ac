/*
 * Issues E402 with no request data, and maps the reader's DF01 to DF04 reply cells onto an
 * MPosEMVProcessResult for eMVProcessListener.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.commonClass.MPosEMVProcessResult;
import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

import java.util.Hashtable;

/**
 * Reads the card's application data in the EMV session. Reply: PAN, cardholder name, PAN
 * sequence number, expiry date (YYMM), as text.
 */
public class EmvProcess extends BaseCommandCell {
    public BasicReaderListeners.EMVProcessListener eMVProcessListener;

    public EmvProcess() {
        super("E402");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    protected void processResponseData() {
        // The reply is parsed once into a tag-to-TLV table and each field is then looked up by its
        // tag, so the order of cells in the reply does not matter.
        Hashtable<String, BERTLV> map = parseRespDataToMap();
        MPosEMVProcessResult result = new MPosEMVProcessResult();
        // Each of the four fields is decoded as text in mCharsetName, not as BCD or raw bytes.
        result.setPan(TlvUtils.getText(map, "DF01", mCharsetName));
        result.setCardHolderName(TlvUtils.getText(map, "DF02", mCharsetName));
        result.setPanSerial(TlvUtils.getText(map, "DF03", mCharsetName));
        result.setExpireData(TlvUtils.getText(map, "DF04", mCharsetName));
        eMVProcessListener.onEMVProcessSucc(result);
    }
}
