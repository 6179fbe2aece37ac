/*
 * Splits one raw log record into per-tag byte slices, cut in the format's tag order, so that
 * getValue can look each one up by tag.
 */
package com.newland.me.module.emv.level2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One record of the card's transaction log, read by its format.
 */
public class PbocTransLog {
    private final Map<Integer, byte[]> values = new HashMap<Integer, byte[]>();

    public PbocTransLog(byte[] record, PbocLogFormat format) {
        int pos = 0;
        for (Map.Entry<Integer, Integer> field : format.getFields().entrySet()) {
            // A short record is clipped rather than rejected: with 10 bytes left and a length of
            // 12, only 10 are kept, and every later tag gets an empty array.
            int end = Math.min(pos + field.getValue(), record.length);
            values.put(field.getKey(), Arrays.copyOfRange(record, pos, end));
            pos = end;
        }
    }

    public byte[] getValue(int tag) {
        return values.get(tag);
    }
}
