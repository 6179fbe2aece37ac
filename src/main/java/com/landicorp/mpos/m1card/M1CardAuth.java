package com.landicorp.mpos.m1card;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.mpos.commonClass.M1CardAuthModel;
import com.landicorp.robert.comm.util.StringUtil;

/** Authenticates a sector of the M1 card. P1: the CryptType ordinal (key A or B). Request: a block of the sector, the key. */
public class M1CardAuth extends BaseCommandCell {
    public M1CardAuthModel authModel;
    public BasicReaderListeners.AuthM1CardListener authM1CardListener;

    public M1CardAuth() {
        super("E602");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        // Set when the request is built, so the key type is read then; the ordinal follows
        // CryptType's declaration order.
        setP1((byte) authModel.getKeyType().ordinal());
        // Masked to one byte: block 260 goes as "04".
        addDataCell("DF01", String.format("%02X", authModel.getBlockNo() & 0xFF));
        addDataCell("DF02", StringUtil.byte2HexStr(authModel.getKey()));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        authM1CardListener.onAuthM1CardSucc();
    }
}
