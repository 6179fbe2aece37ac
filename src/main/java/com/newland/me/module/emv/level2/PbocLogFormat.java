package com.newland.me.module.emv.level2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How the card lays out its transaction log records: a list of tags, each with the length of its
 * value in a record.
 */
public class PbocLogFormat {
    private final Map<Integer, Integer> fields = new LinkedHashMap<Integer, Integer>();

    public PbocLogFormat(byte[] format) {
        int pos = 0;
        while (pos < format.length) {
            int tag = format[pos++] & 0xFF;
            // Low five bits all set means more tag bytes follow; each of them has bit 8 set while
            // another one comes. Example: 9F 36 02 gives tag 0x9F36, length 2.
            if ((tag & 0x1F) == 0x1F) {
                int b;
                do {
                    b = format[pos++] & 0xFF;
                    tag = (tag << 8) | b;
                } while ((b & 0x80) != 0);
            }
            // One length byte per tag. A repeated tag keeps its first position but takes the later
            // length.
            fields.put(tag, format[pos++] & 0xFF);
        }
    }

    /**
     * Tag to length, in record order.
     */
    Map<Integer, Integer> getFields() {
        return fields;
    }
}
