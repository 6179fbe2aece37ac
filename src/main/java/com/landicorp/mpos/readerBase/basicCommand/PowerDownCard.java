/*
 * Powers down the IC card in a given slot. toBytes copies cardSlot into P1 just before framing, so
 * the slot set last before sending is the one used. A success reply only calls the listener.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

/** Powers the IC card in a slot down. P1: the slot. */
public class PowerDownCard extends BaseCommandCell {
    public byte cardSlot;
    public BasicReaderListeners.PowerDownICCardListener powerDownICCardListener;

    public PowerDownCard() {
        super("E502");
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        setP1(cardSlot);
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        powerDownICCardListener.onPowerDownICCardSucc();
    }
}
