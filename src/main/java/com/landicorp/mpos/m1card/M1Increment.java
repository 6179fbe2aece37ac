package com.landicorp.mpos.m1card;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

/** Adds to a value block of the authenticated sector. Request: the block, the value to add. */
public class M1Increment extends BaseCommandCell {
    public int blockNo;
    public int data;
    public BasicReaderListeners.AddDataToM1CardListener addDataM1CardListener;

    public M1Increment() {
        super("D605");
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
        addDataM1CardListener.onAddDataToM1CardSucc();
    }
}
