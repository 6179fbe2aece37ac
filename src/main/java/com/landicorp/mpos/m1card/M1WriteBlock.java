/*
 * Sends E604 with the block number in DF01 and the block's bytes as hex in DF02. It calls
 * writeM1CardDataListener when the reader replies.
 */
package com.landicorp.mpos.m1card;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

/** Writes a block of the authenticated sector. Request: the block, its 16 bytes. */
public class M1WriteBlock extends BaseCommandCell {
    /**
     * Masked to its low byte, so block 64 goes out as 40 and block 256 as 00.
     */
    public int blockNo;
    /**
     * Sent as given; nothing here checks the 16-byte length before it is hex-encoded.
     */
    public byte[] blockData;
    public BasicReaderListeners.WriteM1CardDataListener writeM1CardDataListener;

    public M1WriteBlock() {
        super("E604");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        addDataCell("DF01", String.format("%02X", blockNo & 0xFF));
        addDataCell("DF02", StringUtil.byte2HexStr(blockData));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        writeM1CardDataListener.onWriteM1CardDataSucc();
    }
}
