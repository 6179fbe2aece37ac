package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.robert.comm.util.StringUtil;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Hashtable;

/** BER-TLV parsing, and the text conversions the commands use on TLV values. */
public class TlvUtils {

    /**
     * Parses a flat list of BER-TLV elements (multi-byte tags; short, 81 and 82 lengths) into a
     * table by tag. Parsing stops at a truncated element; a repeated tag keeps its last value.
     */
    public static Hashtable<String, BERTLV> parseTLV(byte[] data) {
        Hashtable<String, BERTLV> table = new Hashtable<String, BERTLV>();
        int i = 0;
        while (data != null && i < data.length) {
            int tagStart = i;
            // All five low tag bits set means more tag bytes follow, and each further byte with
            // bit 8 set continues the tag. For example, 9F 02 is a two-byte tag and 9A is a
            // one-byte tag.
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i++] & 0x80) != 0) {
                }
            }
            String tag = StringUtil.byte2HexStr(Arrays.copyOfRange(data, tagStart, i));
            // A tag with no length byte after it ends parsing, and the earlier elements are kept.
            if (i >= data.length) {
                break;
            }
            int len = data[i++] & 0xFF;
            // Above 0x80, the low bits count the length bytes that follow, high byte first: 81 20
            // gives 32, and 82 01 00 gives 256.
            if (len > 0x80) {
                int count = len - 0x80;
                len = 0;
                for (int k = 0; k < count && i < data.length; k++) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            }
            // A value running past the end of the data ends parsing, and only the elements before
            // it are returned.
            if (i + len > data.length) {
                break;
            }
            // put replaces any earlier element with the same tag.
            table.put(tag, new BERTLV(tag, Arrays.copyOfRange(data, i, i + len)));
            i += len;
        }
        return table;
    }

    /** The text as hex of its bytes in the charset, for addDataCell; null stays null. */
    public static String toHex(String text, String charsetName) {
        // Charset.forName throws on an unknown or illegal charset name, so mCharsetName must name
        // a supported charset.
        return text == null ? null : StringUtil.byte2HexStr(text.getBytes(Charset.forName(charsetName)));
    }

    /** The value of the tag read as text in the charset, or null when the tag is absent. */
    public static String getText(Hashtable<String, BERTLV> map, String tag, String charsetName) {
        BERTLV tlv = map.get(tag);
        return tlv == null ? null : new String(tlv.getValueBytes(), Charset.forName(charsetName));
    }

    /** The value of the tag, or null when the tag is absent. */
    public static byte[] getBytes(Hashtable<String, BERTLV> map, String tag) {
        BERTLV tlv = map.get(tag);
        return tlv == null ? null : tlv.getValueBytes();
    }
}
