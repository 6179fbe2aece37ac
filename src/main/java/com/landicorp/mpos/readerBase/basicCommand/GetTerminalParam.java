/*
 * Sends E107 and rebuilds an MPosTerminalInfo from reply cells DF01 to DF06 for
 * getTerminalInfoListener.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

import java.util.Hashtable;

/** Reads the stored terminal parameters. Reply: the fields SetTerminalParam sends. */
public class GetTerminalParam extends BaseCommandCell {
    public BasicReaderListeners.GetTerminalInfoListener getTerminalInfoListener;

    public GetTerminalParam() {
        super("E107");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    protected void processResponseData() {
        Hashtable<String, BERTLV> map = parseRespDataToMap();
        MPosTerminalInfo info = new MPosTerminalInfo();
        // The batch, trace, merchant and terminal numbers are decoded as text in mCharsetName, so
        // any leading zeros are kept as sent.
        info.setBatchNo(TlvUtils.getText(map, "DF01", mCharsetName));
        info.setTraceNo(TlvUtils.getText(map, "DF02", mCharsetName));
        info.setMerchantName(TlvUtils.getText(map, "DF03", mCharsetName));
        info.setMerchantNo(TlvUtils.getText(map, "DF04", mCharsetName));
        info.setTerminalNo(TlvUtils.getText(map, "DF05", mCharsetName));
        // DF06 is the only field kept as raw bytes rather than text.
        info.setTaximeterData(TlvUtils.getBytes(map, "DF06"));
        getTerminalInfoListener.onGetTerminalInfoSucc(info);
    }
}
