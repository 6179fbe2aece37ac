package com.landicorp.liu.comm.api;

/** The head of the frame being unpacked: type, number (0 to 65535) and data length. */
class CommFrame {
    /**
     * Set field by field while the head is read; holds the frame being unpacked.
     */
    private byte frameType;
    private int frameNumber;
    private int frameLength;

    byte getFrameType() {
        return frameType;
    }

    void setFrameType(byte frameType) {
        this.frameType = frameType;
    }

    int getFrameNumber() {
        return frameNumber;
    }

    /**
     * Kept as an int so 0 to 65535 fits without sign trouble.
     */
    void setFrameNumber(int frameNumber) {
        this.frameNumber = frameNumber;
    }

    int getFrameLength() {
        return frameLength;
    }

    void setFrameLength(int frameLength) {
        this.frameLength = frameLength;
    }
}
