package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

/**
 * Loads a key. P1: the KeyType ordinal. Request: master key index, work key index, key data
 * (the key's cipher followed by its 4-byte check value). A master key is sent under the reader's
 * transport key, any other key under the master key at the master key index.
 */
public class LoadKeyOperation extends BaseCommandCell {
    public byte[] keyData;
    public Byte masterKeyID;
    public Byte workKeyID;
    public BasicReaderListeners.KeyType keyType;
    public BasicReaderListeners.LoadKeyListener loadKeyListener;

    public LoadKeyOperation() {
        super("E301");
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        // P1 is the KeyType ordinal, so reordering KeyType changes which key the reader believes
        // it is loading.
        setP1((byte) keyType.ordinal());
        // Both indices are Byte so they can be left out. A null index omits its tag entirely.
        if (masterKeyID != null) {
            addDataCell("DF01", String.format("%02X", masterKeyID));
        }
        if (workKeyID != null) {
            addDataCell("DF02", String.format("%02X", workKeyID));
        }
        // keyData must already end with the key's 4-byte check value, because it is sent
        // unchanged.
        addDataCell("DF03", StringUtil.byte2HexStr(keyData));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        loadKeyListener.onLoadKeySucc();
    }
}
