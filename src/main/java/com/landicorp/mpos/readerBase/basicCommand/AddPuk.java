package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

/** Adds a CA public key, given as TLVs (9F06 the RID, 9F22 the index), sent as they are. */
public class AddPuk extends BaseCommandCell {
    public byte[] puk;
    public BasicReaderListeners.AddPubKeyListener addPubKeyListener;

    public AddPuk() {
        super("E408");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        // The bytes are neither parsed nor checked here; whatever TLV list is given reaches the
        // reader unchanged.
        addDataCell(TAG_RAW_SEND_DATA, StringUtil.byte2HexStr(puk));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        addPubKeyListener.onAddPubKeySucc();
    }
}
