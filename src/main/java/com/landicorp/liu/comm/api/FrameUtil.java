package com.landicorp.liu.comm.api;

import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.util.StringUtil;

/**
 * The send frame counter of the classic links and the framing of what they send. A frame takes the
 * counter's number, and the counter then moves 8 on (modulo 65536), so it runs 8 ahead of the last
 * frame sent; CtrlHandler counts on that when it checks an ACK or sends a frame again under its old
 * number.
 */
final class FrameUtil {
    /**
     * Guarded by the class lock and kept in 0 to 65535.
     */
    private static int sSendFrameNumber = 0;

    private FrameUtil() {
    }

    static synchronized int getSendFrameNumber() {
        return sSendFrameNumber;
    }

    static synchronized void setSendFrameNumber(short number) {
        // The mask undoes sign extension: (short) -8 is stored as 65528.
        sSendFrameNumber = number & 0xFFFF;
    }

    /** The frame of commData as CommPackage lays it out; commData takes the frame's number. */
    static synchronized byte[] pack(CommData commData) {
        byte[] data = commData.getData() == null ? new byte[0] : StringUtil.ByteList2byteArray(commData.getData());
        // The number is recorded before the counter moves, so commData holds the number its frame
        // carries.
        commData.setFrameNum(sSendFrameNumber);
        // The cast keeps the same 16 bits: 65528 passes as -8.
        byte[] frame = new CommPackage(commData.getType(), (short) sSendFrameNumber, data, 0, data.length).getPackData();
        // The counter wraps, e.g. 65528 + 8 = 65536 becomes 0.
        sSendFrameNumber = (sSendFrameNumber + 8) & 0xFFFF;
        return frame;
    }
}
