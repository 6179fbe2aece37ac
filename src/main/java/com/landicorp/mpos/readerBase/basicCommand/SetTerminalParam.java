/*
 * Sends the terminal parameters held in mPosTerminalInfo. toBytes walks the five text fields in a
 * fixed order, then the taximeter bytes, adding a TLV for each one that is set. A success reply
 * only calls the listener.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

/**
 * Stores the terminal parameters. Request: batch no, trace no, merchant name, merchant no,
 * terminal no, taximeter data; a field left null is not sent.
 */
public class SetTerminalParam extends BaseCommandCell {
    public MPosTerminalInfo mPosTerminalInfo;
    public BasicReaderListeners.SetTerminalInfoListener setTerminalInfoListener;

    public SetTerminalParam() {
        super("E108");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        // The array's order fixes the tags: index i goes out as DF(i+1), so the terminal number at
        // index 4 is DF05, and reordering this list changes which tag each field uses.
        String[] texts = {mPosTerminalInfo.getBatchNo(), mPosTerminalInfo.getTraceNo(), mPosTerminalInfo.getMerchantName(),
                mPosTerminalInfo.getMerchantNo(), mPosTerminalInfo.getTerminalNo()};
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                addDataCell(String.format("DF%02X", i + 1), TlvUtils.toHex(texts[i], mCharsetName));
            }
        }
        if (mPosTerminalInfo.getTaximeterData() != null) {
            addDataCell("DF06", StringUtil.byte2HexStr(mPosTerminalInfo.getTaximeterData()));
        }
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        setTerminalInfoListener.onSetTerminalInfoSucc();
    }
}
