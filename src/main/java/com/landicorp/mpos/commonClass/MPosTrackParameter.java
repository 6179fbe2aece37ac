package com.landicorp.mpos.commonClass;

/** How GetTrackData reads the tracks: the index of the track key, and the manufacturer code. */
public class MPosTrackParameter {
    private byte trackKeyIndex;
    /**
     * Boxed so that an unset code stays null; the setter takes a primitive, so once set it cannot
     * return to null.
     */
    private Byte manufacturerCode;

    public byte getTrackKeyIndex() {
        return trackKeyIndex;
    }

    public void setTrackKeyIndex(byte trackKeyIndex) {
        this.trackKeyIndex = trackKeyIndex;
    }

    /** Null when not set; the command then sends none. */
    public Byte getManufacturerCode() {
        return manufacturerCode;
    }

    public void setManufacturerCode(byte manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }
}
