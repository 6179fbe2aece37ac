package com.landicorp.robert.comm.link;

import java.util.ArrayList;
import java.util.List;

/** Packs payloads into CommPackage frames and checks frames received. */
public class PackageTool implements IToolPack, IToolPackContext, IToolUnPack {
    private static final byte TYPE_DATA = 68;

    /**
     * Each frame carries at most this many data bytes until SetPackSize changes it.
     */
    private int mPackSize = 32767;
    private short mPackNum = 0;
    private final List<CommPackage> mPacks = new ArrayList<CommPackage>();
    private byte[] mUnPackData = null;

    @Override
    public void ResetContext() {
        mPacks.clear();
        mUnPackData = null;
    }

    @Override
    public void SetPackSize(int size) {
        mPackSize = size;
    }

    @Override
    public void SetPackNum(short number) {
        mPackNum = number;
    }

    @Override
    public short GetPackNum() {
        return mPackNum;
    }

    /**
     * Splits data into frames of at most the pack size; the first frame takes the context's number
     * and each next one the number after. Null or empty data gives one empty frame.
     */
    @Override
    public int PackData(byte type, byte[] data) {
        mPacks.clear();
        int length = data == null ? 0 : data.length;
        int offset = 0;
        short number = mPackNum;
        // do-while, so null or empty data still gives one empty frame.
        do {
            // For example, a pack size of 100 and 250 bytes give frames of 100, 100 and 50 bytes.
            int size = Math.min(mPackSize, length - offset);
            mPacks.add(new CommPackage(type, number, data, offset, size));
            // Post-increment: mPackNum ends as the last frame's number. Starting at 5, three
            // frames are numbered 5, 6 and 7, and mPackNum is left at 7.
            mPackNum = number++;
            offset += size;
        } while (offset < length);
        return mPacks.size();
    }

    @Override
    public CommPackage GetPackByIndex(int index) {
        return mPacks.get(index);
    }

    @Override
    public int AddPack(CommPackage pack) {
        // A broken frame is rejected before any state changes.
        int result = pack.check();
        if (result != 0) {
            return result;
        }
        // Only data frames take part in the repeat check. Other types pass whatever their number
        // is, and they leave mPackNum unchanged.
        if (pack.getFrameType() == TYPE_DATA) {
            // A data frame with the same number as the last one taken is a resend. -11 stops its
            // payload from being handed up twice.
            if (pack.getFrameNumber() == mPackNum) {
                return -11;
            }
            mPackNum = pack.getFrameNumber();
        }
        // Non-data frames also replace the payload.
        mUnPackData = pack.getFrameData();
        return 0;
    }

    @Override
    public byte[] UnPackData() {
        return mUnPackData;
    }
}
