package com.landicorp.robert.comm.link;

/** The state a packer or unpacker keeps between frames: pack size and frame number. */
public interface IToolPackContext {
    /** Drops the packs and data of the last call. */
    void ResetContext();

    /** Largest data length of one frame. */
    void SetPackSize(int size);

    /**
     * Packing numbers its first frame with this value, and unpacking compares data frames against
     * it to spot repeats.
     */
    void SetPackNum(short number);

    /** After packing: the number of the last frame made. After unpacking: that of the last data frame taken. */
    short GetPackNum();
}
