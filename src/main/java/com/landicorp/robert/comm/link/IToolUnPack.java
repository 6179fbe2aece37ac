package com.landicorp.robert.comm.link;

/** Checks received frames and gives back their payload. */
public interface IToolUnPack {
    /**
     * Takes one received frame. Returns 0 when it is whole and new, -11 when it repeats the last
     * data frame taken, -1 when its layout is broken and -2 when its LRC does not match.
     */
    int AddPack(CommPackage pack);

    /** The payload of the last frame taken. */
    byte[] UnPackData();
}
