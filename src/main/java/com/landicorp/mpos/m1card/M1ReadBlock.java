/*
 * Sends E603 with the block number as a one-byte DF01 cell. It passes the reply to
 * readM1CardDataListener as a hex string.
 */
package com.landicorp.mpos.m1card;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

/** Reads a block of the authenticated sector. Request: the block. Reply: its 16 bytes. */
public class M1ReadBlock extends BaseCommandCell {
    public int blockNo;
    public BasicReaderListeners.ReadM1CardDataListener readM1CardDataListener;

    public M1ReadBlock() {
        super("E603");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        addDataCell("DF01", String.format("%02X", blockNo & 0xFF));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        // The reply is taken whole from respRawData rather than parsed into TLV items as
        // M1CardActive's is, so the block's bytes reach the listener hex-encoded as they came.
        readM1CardDataListener.onReadM1CardDataSucc(StringUtil.byte2HexStr(respRawData));
    }
}
