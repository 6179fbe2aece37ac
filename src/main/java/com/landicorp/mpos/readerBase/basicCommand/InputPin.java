package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.commonClass.MPosInputPinDataIn;
import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

/**
 * The cardholder enters the PIN on the reader's keypad. Request: minimum and maximum length,
 * PIN key index, amount (BCD), card number. Reply: the PIN block under the PIN key.
 */
public class InputPin extends BaseCommandCell {
    public MPosInputPinDataIn mPosInputPinDataIn;
    public BasicReaderListeners.InputPinListener inputPinListener;

    public InputPin() {
        super("E204");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        // Tags, not order, give the meaning here: DF01 is the minimum length, DF02 the key index,
        // DF03 the maximum length.
        addDataCell("DF01", String.format("%02X", mPosInputPinDataIn.getMinLength()));
        addDataCell("DF02", String.format("%02X", mPosInputPinDataIn.getKeyIndex()));
        addDataCell("DF03", String.format("%02X", mPosInputPinDataIn.getMaxLength()));
        // The amount is optional and its bytes go as hex unchanged. For example, BCD 00 00 00 00
        // 10 00 is sent as "000000001000".
        if (mPosInputPinDataIn.getAmount() != null) {
            addDataCell("DF04", StringUtil.byte2HexStr(mPosInputPinDataIn.getAmount()));
        }
        // The card number is sent as its character bytes in mCharsetName, hex-encoded.
        addDataCell("DF05", TlvUtils.toHex(mPosInputPinDataIn.getPan(), mCharsetName));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        // The reply is the raw PIN block, passed on as bytes without conversion.
        inputPinListener.onInputPinSucc(respRawData);
    }
}
