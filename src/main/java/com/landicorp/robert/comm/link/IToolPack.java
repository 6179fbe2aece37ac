package com.landicorp.robert.comm.link;

/** Turns a payload into frames. */
public interface IToolPack {
    /** Packs data into frames of the given type; returns how many frames it made. */
    int PackData(byte type, byte[] data);

    /**
     * index runs from 0 to the count PackData returned, minus one, and covers only the frames of
     * the last call.
     */
    CommPackage GetPackByIndex(int index);
}
