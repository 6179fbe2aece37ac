package com.landicorp.mpos.m1card;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

/** Subtracts from a value block of the authenticated sector. Request: the block, the value to subtract. */
public class M1Decrement extends BaseCommandCell {
    public int blockNo;
    public int data;
    public BasicReaderListeners.SubDataFromM1CardListener subDataM1CardListener;

    public M1Decrement() {
        super("D606");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        addDataCell("DF01", String.format("%02X", blockNo & 0xFF));
        addDataCell("DF02", String.format("%08X", data));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        subDataM1CardListener.onSubDataFromM1CardSucc();
    }
}
