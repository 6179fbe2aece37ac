package com.newland.device.audio.channel.model;

import java.util.List;

/**
 * What the channel heard: a result (0 when the frames were decoded, else the failure with its
 * sub-code) and the reader's frames, each whole from 0xA5 to 0x5A.
 */
public class Response {
    private final int result;
    /**
     * Public and changeable, unlike result and frames, which are fixed at construction.
     */
    public int subCode;
    private final List<byte[]> frames;

    public Response(int result, int subCode, List<byte[]> frames) {
        this.result = result;
        this.subCode = subCode;
        this.frames = frames;
    }

    public int getResult() {
        return result;
    }

    public int getFrameCount() {
        // frames must not be null, or this and getFrame throw.
        return frames.size();
    }

    public byte[] getFrame(int index) {
        // index runs from 0 to getFrameCount() minus 1.
        return frames.get(index);
    }
}
