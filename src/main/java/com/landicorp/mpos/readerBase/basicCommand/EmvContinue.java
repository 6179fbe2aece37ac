/*
 * Sends the E403 step after cardholder verification and converts the reader's reply into an
 * MPosEMVContinueTradeResult for emvContinueTradeListener.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.commonClass.MPosEMVContinueTradeResult;
import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

import java.util.Hashtable;

/**
 * Continues the EMV session after cardholder verification. Request: the step ordinal. Reply:
 * the EMVContinueTradeOption ordinal, the IC data (field 55) as TLVs.
 */
public class EmvContinue extends BaseCommandCell {
    public MPosCardHolderValidResult mPosCardHolderValidResult;
    public BasicReaderListeners.EMVContinueTradeListener emvContinueTradeListener;

    public EmvContinue() {
        super("E403");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        // The step travels as its ordinal in one byte, so COMPLETE, the first constant, is sent as
        // "00"; reordering CardHolderValidationStep changes what the reader receives.
        addDataCell("DF01", String.format("%02X", mPosCardHolderValidResult.getStep().ordinal()));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        Hashtable<String, BERTLV> map = parseRespDataToMap();
        MPosEMVContinueTradeResult result = new MPosEMVContinueTradeResult();
        // The first DF01 byte selects the EMVContinueTradeOption by ordinal, so it must lie within
        // that enum. DF02, the field 55 TLVs, is passed on unparsed.
        result.setOption(MPosEMVContinueTradeResult.EMVContinueTradeOption.values()[TlvUtils.getBytes(map, "DF01")[0]]);
        result.setDol(TlvUtils.getBytes(map, "DF02"));
        emvContinueTradeListener.onEMVContinueTradeSucc(result);
    }
}
