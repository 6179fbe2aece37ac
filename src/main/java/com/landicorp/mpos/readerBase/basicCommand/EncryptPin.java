/*
 * Builds the E303 request from encryptPinData and passes the reader's PIN block, as hex, to
 * encryptPinDataListener.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.commonClass.EncryptPinData;
import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

/**
 * Encrypts a clear PIN. Request: PIN key index, the PIN, the card number. Reply: the PIN block
 * under the PIN key.
 */
public class EncryptPin extends BaseCommandCell {
    public EncryptPinData encryptPinData;
    public BasicReaderListeners.EncryptPinDataListener encryptPinDataListener;

    public EncryptPin() {
        super("E303");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        addDataCell("DF01", String.format("%02X", encryptPinData.getPinKeyIndex()));
        // The PIN and the card number are sent as text in mCharsetName and then hex-encoded, while
        // the key index above goes as a single hex byte.
        addDataCell("DF02", TlvUtils.toHex(encryptPinData.getPinData(), mCharsetName));
        addDataCell("DF03", TlvUtils.toHex(encryptPinData.getCardNO(), mCharsetName));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        // The whole raw reply is the PIN block rather than a TLV list, so it is converted to hex
        // without parsing.
        encryptPinDataListener.onEncryptPinSucc(StringUtil.byte2HexStr(respRawData));
    }
}
