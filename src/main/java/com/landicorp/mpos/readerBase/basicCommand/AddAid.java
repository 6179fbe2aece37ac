/*
 * Builds the E406 request that stores one application's parameters on the reader, and reports
 * success through addAidListener.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

/** Adds an application's parameters, given as TLVs (9F06 the AID), sent as they are. */
public class AddAid extends BaseCommandCell {
    public byte[] aid;
    public BasicReaderListeners.AddAidListener addAidListener;

    public AddAid() {
        super("E406");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        // The caller's bytes go out hex-encoded under the raw-send tag with no wrapping, so aid
        // must already be a complete TLV list. For example, {0x9F,0x06,0x01,0xA0} is sent as the
        // TLV 9F06 with the one-byte value A0.
        addDataCell(TAG_RAW_SEND_DATA, StringUtil.byte2HexStr(aid));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        addAidListener.onAddAidSucc();
    }
}
