package com.landicorp.robert.comm.link;

/**
 * One frame of the Landi link: STX (0x02), type, number (2 bytes, high first), data length (2
 * bytes, high first), data, LRC, ETX (0x03), so a frame is its data length + 8 bytes. The code
 * that reads frames does not say what the LRC covers; it is chosen here as the XOR of the bytes
 * from the type to the end of the data, and the stand-in readers use the same.
 */
public class CommPackage {
    /** The frame types: ACK, cancel, data, message, NAK, parameter, shutdown. */
    public static final byte[] COMMPACKTYPE = {65, 67, 68, 77, 78, 80, 83};

    static final byte STX = 0x02;
    static final byte ETX = 0x03;

    private final byte[] mPackData;

    /** Wraps the bytes of a received frame. */
    public CommPackage(byte[] packData) {
        mPackData = packData;
    }

    /** A frame of the given type and number around length bytes of data from offset. */
    public CommPackage(byte type, short number, byte[] data, int offset, int length) {
        // Eight framing bytes: STX, type, two number bytes, two length bytes, LRC and ETX. For
        // example, 5 data bytes give a 13-byte frame.
        mPackData = new byte[length + 8];
        mPackData[0] = STX;
        mPackData[1] = type;
        // Number and length are written high byte first, and only their low 16 bits are kept, so
        // length must be at most 65535.
        mPackData[2] = (byte) (number >> 8);
        mPackData[3] = (byte) number;
        mPackData[4] = (byte) (length >> 8);
        mPackData[5] = (byte) length;
        // With no data nothing is copied, so data may be null for an empty frame.
        if (length > 0) {
            System.arraycopy(data, offset, mPackData, 6, length);
        }
        // The LRC is computed only after the header and data are in place, because it covers them.
        mPackData[6 + length] = lrc();
        mPackData[7 + length] = ETX;
    }

    private byte lrc() {
        byte lrc = 0;
        // XOR over indexes 1 to length minus 3, that is type, number, length and data, with STX,
        // LRC and ETX left out. Type 0x44, number 0001 and length 0000 give 0x45.
        for (int i = 1; i < mPackData.length - 2; i++) {
            lrc ^= mPackData[i];
        }
        return lrc;
    }

    /** 0 for a whole frame, -1 for a broken layout, -2 for an LRC that does not match. */
    public int check() {
        // The layout is checked first because getFrameLength reads indexes 4 and 5, which a
        // shorter array does not have.
        if (mPackData == null || mPackData.length < 8 || mPackData[0] != STX
                || mPackData[mPackData.length - 1] != ETX || getFrameLength() + 8 != mPackData.length) {
            return -1;
        }
        return mPackData[mPackData.length - 2] == lrc() ? 0 : -2;
    }

    /** The whole frame, as written to the link. */
    public byte[] getPackData() {
        return mPackData;
    }

    public byte getFrameType() {
        return mPackData[1];
    }

    public short getFrameNumber() {
        return (short) (((mPackData[2] & 0xFF) << 8) | (mPackData[3] & 0xFF));
    }

    /** The data length the frame announces. */
    public int getFrameLength() {
        return ((mPackData[4] & 0xFF) << 8) | (mPackData[5] & 0xFF);
    }

    public byte[] getFrameData() {
        // Clamped, so a frame announcing more data than it holds yields only what is present and
        // never a negative size.
        byte[] data = new byte[Math.max(0, Math.min(getFrameLength(), mPackData.length - 8))];
        System.arraycopy(mPackData, 6, data, 0, data.length);
        return data;
    }
}
