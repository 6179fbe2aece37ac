package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

/** Powers the IC card in a slot up. P1: the slot. Reply: the card's ATR. */
public class PowerUpCard extends BaseCommandCell {
    public byte cardSlot;
    public BasicReaderListeners.PowerUpICCardListener powerUpICCardListener;

    public PowerUpCard() {
        super("E501");
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        // P1 is set at send time, so a slot assigned after construction still counts.
        setP1(cardSlot);
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        // The ATR comes back as the raw reply, handed on as hex.
        powerUpICCardListener.onPowerUpICCardSucc(StringUtil.byte2HexStr(respRawData));
    }
}
