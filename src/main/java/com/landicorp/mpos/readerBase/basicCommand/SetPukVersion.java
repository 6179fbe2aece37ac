/*
 * Stores the CA public-key version on the reader. toBytes sends pubKeyVersion's raw bytes as hex
 * under DF01, unlike SetDataTime's charset-encoded text. A success reply gives the listener
 * nothing; it only calls onSetPubKeyVersionSucc.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

/** Stores the version of the CA public keys. Request: the version. */
public class SetPukVersion extends BaseCommandCell {
    public byte[] pubKeyVersion;
    public BasicReaderListeners.SetPubKeyVersionListener setPubKeyVersionListener;

    public SetPukVersion() {
        super("E40B");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        addDataCell("DF01", StringUtil.byte2HexStr(pubKeyVersion));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        setPubKeyVersionListener.onSetPubKeyVersionSucc();
    }
}
