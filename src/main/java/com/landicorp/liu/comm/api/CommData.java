package com.landicorp.liu.comm.api;

import java.util.List;

/** What one frame of the classic link carries: its type, its number and its data (null for none). */
class CommData {
    private final byte type;
    private int frameNum;
    /**
     * May be null; FrameUtil.pack then sends the frame with no data.
     */
    private final List<Byte> data;

    /**
     * frameNum stays 0 until FrameUtil.pack gives the frame its number.
     */
    CommData(byte type, List<Byte> data) {
        this.type = type;
        this.data = data;
    }

    CommData(byte type, int frameNum, List<Byte> data) {
        this(type, data);
        this.frameNum = frameNum;
    }

    byte getType() {
        return type;
    }

    /** 0 to 65535. */
    int getFrameNum() {
        return frameNum;
    }

    /**
     * FrameUtil.pack sets this to the number the frame went out under, which is what an ACK is
     * matched against.
     */
    void setFrameNum(int frameNum) {
        this.frameNum = frameNum;
    }

    List<Byte> getData() {
        return data;
    }
}
