package com.dalvetec.mposlib;

import java.util.HashMap;
import java.util.Map;

/** Reads a run of BER-TLV data objects given as hex text. */
public class TLVUtils {

    /** Maps each tag (upper-case hex) to its data object; a truncated last object is left out. */
    public static Map<String, TLV> builderTLVMap(String hex) {
        Map<String, TLV> map = new HashMap<String, TLV>();
        int at = 0;
        // Four hex characters is the least one object can take: a one-byte tag and a length byte.
        while (at + 4 <= hex.length()) {
            int tagEnd = at + 2;
            // When the low five bits are all set, the tag goes on into further bytes.
            if ((Integer.parseInt(hex.substring(at, at + 2), 16) & 0x1F) == 0x1F) {
                // further tag bytes follow while bit 8 is set
                while (tagEnd + 2 < hex.length() && (Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16) & 0x80) != 0) {
                    tagEnd += 2;
                }
                // Takes in the last tag byte, the one with bit 8 clear.
                tagEnd += 2;
            }
            if (tagEnd + 2 > hex.length()) {
                break;
            }
            String tag = hex.substring(at, tagEnd).toUpperCase();
            int length = Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16);
            int valueAt = tagEnd + 2;
            // Above 0x80, the low bits count the length bytes that follow, e.g. 81 40 gives 64
            // bytes.
            if (length > 0x80) {
                int lengthBytes = length - 0x80;
                if (valueAt + 2 * lengthBytes > hex.length()) {
                    break;
                }
                length = Integer.parseInt(hex.substring(valueAt, valueAt + 2 * lengthBytes), 16);
                valueAt += 2 * lengthBytes;
            }
            if (valueAt + 2 * length > hex.length()) {
                break;
            }
            // A repeated tag keeps only the later object.
            map.put(tag, new TLV(length, hex.substring(valueAt, valueAt + 2 * length)));
            at = valueAt + 2 * length;
        }
        return map;
    }
}
