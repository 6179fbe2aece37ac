package com.landicorp.mpos.readerBase.basicCommand;

/** One BER-TLV element: its tag as upper-case hex (e.g. "9F26") and its value. */
public class BERTLV {
    private final String tag;
    /**
     * Kept as passed, not copied: changing the array changes this element's value.
     */
    private final byte[] value;

    public BERTLV(String tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public String getTag() {
        return tag;
    }

    public byte[] getValueBytes() {
        return value;
    }
}
