package com.cylalix.audio.driver.core.decoder.util;

/**
 * One run of equal sign in the binarized samples, from start to end.
 */
public class Segment {
    /**
     * Public fields filled by the decoder. Until set they are zero or false.
     */
    public int start;
    public int end;
    public int peakIndex;
    public short peakValue;
    public int bitCount;
    public boolean valid;
    public boolean positive;
}
