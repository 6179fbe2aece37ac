package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

/**
 * Sends an APDU to the powered IC card in a slot. P1: the slot. Request: the APDU. Reply: the
 * card's response, its own status word included.
 */
public class SendApdu2Card extends BaseCommandCell {
    public byte cardSlot;
    public byte[] apdu;
    public BasicReaderListeners.SendAPDUListener sendAPDUListener;

    public SendApdu2Card() {
        super("E503");
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        // P1 is set at send time, so a slot assigned after construction still counts.
        setP1(cardSlot);
        addDataCell("DF01", StringUtil.byte2HexStr(apdu));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        // The card's reply is passed on as raw bytes, with its status word not stripped.
        sendAPDUListener.onSendAPDUSucc(respRawData);
    }
}
