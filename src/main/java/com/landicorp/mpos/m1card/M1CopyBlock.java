/*
 * Builds the E607 command from the two block numbers and reports success to
 * copyDataFromM1CardListener once the reader replies.
 */
package com.landicorp.mpos.m1card;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

/** Copies one block of the authenticated sector onto another. Request: the source block, the target block. */
public class M1CopyBlock extends BaseCommandCell {
    /**
     * Only the low byte is sent: block 300 (hex 12C) goes out as 2C.
     */
    public int fromBlockNo;
    public int toBlockNO;
    public BasicReaderListeners.CopyDataFromM1CardListener copyDataFromM1CardListener;

    public M1CopyBlock() {
        super("E607");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    /**
     * The two data cells are built from the fields when the request bytes are made, so both fields
     * must be set before the command is sent.
     */
    @Override
    public byte[] toBytes() {
        addDataCell("DF01", String.format("%02X", fromBlockNo & 0xFF));
        addDataCell("DF02", String.format("%02X", toBlockNO & 0xFF));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        copyDataFromM1CardListener.onCopyDataFromM1CardSucc();
    }
}
