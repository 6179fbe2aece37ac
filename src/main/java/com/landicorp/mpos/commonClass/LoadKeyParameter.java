package com.landicorp.mpos.commonClass;

/** A work key to load: the key (cipher under the master key, then its check value) and its slots. */
public class LoadKeyParameter {
    private byte[] key;
    /**
     * Boxed, so it stays null until set.
     */
    private Byte keyID;
    /**
     * Boxed, so it stays null until set. It names the master key the key is enciphered under.
     */
    private Byte masterKeyIndex;

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public Byte getKeyID() {
        return keyID;
    }

    public void setKeyID(Byte keyID) {
        this.keyID = keyID;
    }

    public Byte getMasterKeyIndex() {
        return masterKeyIndex;
    }

    public void setMasterKeyIndex(Byte masterKeyIndex) {
        this.masterKeyIndex = masterKeyIndex;
    }
}
