package com.newland.mtype.tlv;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * BER-TLV data objects by tag, in the order they came. A tag is its bytes read as one number, so
 * 9F26 is 40742. Constructed objects are kept whole, not opened.
 */
public class TLVPackage {
    private final Map<Integer, byte[]> values = new LinkedHashMap<Integer, byte[]>();

    public void append(int tag, byte[] value) {
        values.put(tag, value);
    }

    public byte[] getValue(int tag) {
        return values.get(tag);
    }

    /**
     * Reads every object in data; a tag seen again replaces the earlier value.
     */
    public void unpack(byte[] data) {
        int pos = 0;
        while (pos < data.length) {
            int first = data[pos++] & 0xFF;
            int tag = first;
            // Low five bits all set mean more tag bytes follow, and each further byte with b8 set
            // continues the tag. So 9F 26 gives 0x9F26.
            if ((first & 0x1F) == 0x1F) {
                int b;
                do {
                    b = data[pos++] & 0xFF;
                    tag = (tag << 8) | b;
                } while ((b & 0x80) != 0);
            }
            // The short form runs up to 0x7F. 0x81 or 0x82 is followed by one or two length bytes,
            // so 81 C8 is 200.
            int len = data[pos++] & 0xFF;
            if (len > 0x80) {
                int count = len & 0x7F;
                len = 0;
                for (int i = 0; i < count; i++) {
                    len = (len << 8) | (data[pos++] & 0xFF);
                }
            }
            byte[] value = new byte[len];
            // A length running past the end of data throws.
            System.arraycopy(data, pos, value, 0, len);
            pos += len;
            values.put(tag, value);
        }
    }

    public byte[] pack() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> entry : values.entrySet()) {
            writeTag(out, entry.getKey());
            byte[] value = entry.getValue();
            // 300 bytes give 82 01 2C, and 200 give 81 C8. out.write keeps only the low byte of
            // each int.
            if (value.length > 0xFF) {
                out.write(0x82);
                out.write(value.length >> 8);
            } else if (value.length > 0x7F) {
                out.write(0x81);
            }
            out.write(value.length);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    /**
     * The tag in its own bytes, 9F26 as 9F 26.
     */
    public static void writeTag(ByteArrayOutputStream out, int tag) {
        // Writes only the non-zero leading bytes and then the low byte, so 0x9F26 gives 9F 26 and
        // 0x5A gives 5A.
        for (int shift = 24; shift > 0; shift -= 8) {
            if ((tag >>> shift) != 0) {
                out.write(tag >>> shift);
            }
        }
        out.write(tag);
    }
}
