package com.newland.mtype.module.common.pin;

/**
 * A working key held in the reader under an index.
 */
public class WorkingKey {
    private final int index;
    private byte[] wk;

    /**
     * index picks the key's slot in the reader.
     */
    public WorkingKey(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Whether the key's bytes travel with the request instead of staying in the reader.
     */
    public boolean isUsingOutWK() {
        return wk != null;
    }

    public byte[] getWk() {
        return wk;
    }
}
