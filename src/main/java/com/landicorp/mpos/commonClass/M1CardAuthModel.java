package com.landicorp.mpos.commonClass;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

/** Authentication of an M1 card sector: key A or B, a block of the sector and the 6-byte key. */
public class M1CardAuthModel {
    private BasicReaderListeners.CryptType keyType;
    /**
     * Any block of the sector works; the sector it lies in is the one authenticated.
     */
    private int blockNo;
    /**
     * 6 bytes, as an M1 sector key is.
     */
    private byte[] key;

    public BasicReaderListeners.CryptType getKeyType() {
        return keyType;
    }

    public void setKeyType(BasicReaderListeners.CryptType keyType) {
        this.keyType = keyType;
    }

    public int getBlockNo() {
        return blockNo;
    }

    public void setBlockNo(int blockNo) {
        this.blockNo = blockNo;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }
}
