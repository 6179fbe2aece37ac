package com.landicorp.mpos.m1card;

import com.landicorp.mpos.readerBase.BaseCommandCell;

/** A change to a value block of the authenticated sector. Request: the block, the value. */
abstract class M1ValueCommand extends BaseCommandCell {
    public int blockNo;
    public int data;

    M1ValueCommand(String claIns) {
        super(claIns);
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        addDataCell("DF01", String.format("%02X", blockNo & 0xFF));
        // Always eight hex digits, big-endian; a negative value goes as its two's complement, -1
        // as "FFFFFFFF".
        addDataCell("DF02", String.format("%08X", data));
        return super.toBytes();
    }
}
