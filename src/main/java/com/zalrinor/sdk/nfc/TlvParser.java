/*
 * Parses hex-encoded BER-style TLV data into three parallel string arrays, and can look up values,
 * rebuild selected TLVs and insert or replace values. A tag is one byte, or two when the first
 * byte's low five bits are all set; a length is short form or an 81/82 long form, and is doubled
 * to count hex characters. Tags accepted by isTemplateTag are not skipped, so their children are
 * read as if they were at top level. Truncated or oversized input stops parsing instead of
 * throwing.
 */
package com.zalrinor.sdk.nfc;

import java.util.Arrays;

public class TlvParser {
    /**
     * Number of stored entries; only indices below count are valid, and each parse call appends
     * after entries already stored.
     */
    public int count = 0;
    public String[] tags;
    /**
     * Raw length hex including any long-form prefix, e.g. "81C8", so buildTlv can emit it
     * unchanged.
     */
    String[] lengths;
    public String[] values;
    int capacity = 50;

    public TlvParser() {
        tags = new String[capacity];
        lengths = new String[capacity];
        values = new String[capacity];
        for (int i = 0; i < capacity; i++) {
            tags[i] = "";
            lengths[i] = "";
            values[i] = "";
        }

    }

    private void ensureCapacity(int index) {
        if (index < capacity) return;
        int newCapacity = Math.max(capacity * 2, index + 1);
        tags = Arrays.copyOf(tags, newCapacity);
        lengths = Arrays.copyOf(lengths, newCapacity);
        values = Arrays.copyOf(values, newCapacity);
        // Arrays.copyOf leaves the new slots null; they are reset to "" to match the constructor's
        // initial state.
        Arrays.fill(tags, capacity, newCapacity, "");
        Arrays.fill(lengths, capacity, newCapacity, "");
        Arrays.fill(values, capacity, newCapacity, "");
        capacity = newCapacity;
    }

    // Returns the value of the first occurrence of the tag in the hex TLV data, descending into templates.
    public static String findTlvValue(String tag, String data) {
        int i = 0, i1, len;
        String t, l;

        int dataLen;
        dataLen = data.length();
        i = 0;

        // At least four hex characters, a one-byte tag and a length byte, must remain to start
        // another entry.
        while (i <= dataLen - 4)	{

            t = data.substring(i, i+2);
            i += 2;
            i1 = (int)HexUtils.hexToInt(t);
            // E.g. "9F" gives 0x9F & 0x1F = 0x1F, so the next byte joins it into a two-byte tag
            // such as "9F36".
            if ((i1 & 0x1f) == (int)0x1f) {
                t += data.substring(i, i+2);
                i += 2;
            }
            if (i + 2 > dataLen) break;
            l = data.substring(i, i+2);
            i += 2;
            len = (int)HexUtils.hexToInt(l);
            // Short form counts bytes directly, e.g. "1A" is 26 bytes, or 52 hex characters; in
            // long form, "82" followed by "0100" gives 256 bytes.
            if (len < 0x80) {
                len *= 2;
            } else	{
                len -= 0x80;
                if (len > (dataLen - i) / 2) break;

                l = data.substring(i, i+2*len);
                i += 2*len;
                len = (int)HexUtils.hexToInt(l);
                if (len < 0 || len > dataLen / 2) break;
                len *= 2;
            }
            if (t.equalsIgnoreCase(tag))	{
                if (len > dataLen - i) break;
                return data.substring(i, i+len);
            } else {
                // A template's length is read but i is not advanced, so the next pass reads its
                // first child.
                if (!isTemplateTag(t)) {
                    if (len > dataLen - i) break;
                    l = data.substring(i, i + len);

                    i += len;
                }


            }
        }

        // An empty string means the tag was not found or the data ended mid-entry.
        return "";
    }


    // Constructed tags whose contents are parsed in place rather than skipped.
    private static boolean isTemplateTag(String tag) {

        // Only two- and four-character tags can match; any longer tag is treated as primitive and
        // skipped.
        int l = tag.length();
        if (l == 4)	{
            if (tag.equalsIgnoreCase("BF0C")) return true;
            return false;
        } if (l == 2)	{
            if (tag.equalsIgnoreCase("61")) return true;
            if (tag.equalsIgnoreCase("6F")) return true;
            if (tag.equalsIgnoreCase("70")) return true;
            if (tag.equalsIgnoreCase("71")) return true;
            if (tag.equalsIgnoreCase("72")) return true;
            if (tag.equalsIgnoreCase("73")) return true;
            if (tag.equalsIgnoreCase("77")) return true;
            if (tag.equalsIgnoreCase("83")) return true;
            if (tag.equalsIgnoreCase("A5")) return true;
        }
        return false;
    }
    public int parse(String data) {
        int i = 0, i1, len;
        String t, l;

        int dataLen;
        dataLen = data.length();

        i = 0;
        while (i <= dataLen - 4)	{

            t = data.substring(i, i+2);
            i += 2;
            i1 = (int)HexUtils.hexToInt(t);
            if ((i1 & 0x1f) == (int)0x1f) {
                t += data.substring(i, i+2);
                i += 2;
            }
            if (i + 2 > dataLen) break;
            // Growing before the write keeps index count valid; the tag and length written here
            // stay uncounted if a later check breaks.
            ensureCapacity(count);
            tags[count] = t;
            l = data.substring(i, i+2);
            i += 2;
            len = (int)HexUtils.hexToInt(l);
            lengths[count] = l;

            if (len < 0x80) {
                len *= 2;
            } else	{
                len -= 0x80;
                if (len > (dataLen - i) / 2) break;
                l = data.substring(i, i+2*len);
                lengths[count] += l;
                i += 2 * len;
                len = (int)HexUtils.hexToInt(l);
                if (len < 0 || len > dataLen / 2) break;
                len *= 2;
            }
            // Templates are not stored; their contents are parsed on the next iterations.
            if (!isTemplateTag(tags[count])) {
                // A value running past the end stops parsing without incrementing count, which
                // discards the partly written slot.
                if (len > dataLen - i) break;
                values[count] = data.substring(i, i+len);
                count++;

                i += len;

            }
        }
        return count;
    }

    String buildTlv(String[] tagList)	{
        int i, j;
        String str = "";
        // Output follows tagList order, and every stored entry that matches a listed tag is
        // emitted, so duplicates repeat.
        for (i = 0; i < tagList.length; i++)	{

            for (j = 0; j < count; j++)	{
                if (tags[j].equalsIgnoreCase(tagList[i])) {
                    str += tags[j] + lengths[j] + values[j];
                }
            }
        }
        // Each 8A entry is appended at the end regardless of tagList, so also listing 8A emits it
        // twice.
        for (j = 0; j < count; j++)	{
            if (tags[j].equalsIgnoreCase("8A")) {
                str += tags[j] + lengths[j] + values[j];
            }
        }
        return str;
    }

    void putValue(String tag, String value)	{
        // A null or empty value leaves any existing entry untouched.
        if ((value == null) || value.isEmpty()) return;
        int len, i;
        len = value.length()/2;
        // Only the first matching entry is replaced, otherwise a new one is appended; e.g. a
        // 200-byte value gets "81" followed by the hex of 200.
        for (i = 0; i < count; i++)	{
            if (tags[i].equalsIgnoreCase(tag)) {
                tags[i] = tag.toUpperCase();
                if (len < 0x80)	{
                    lengths[i] = HexUtils.intToHex(len, 2);
                } else if (len < 0x100)	{
                    lengths[i] = "81";
                    lengths[i] += HexUtils.intToHex(len, 2);
                } else if (len < 0x10000)	{
                    lengths[i] = "82";
                    lengths[i] += HexUtils.intToHex(len, 4);
                }
                values[i] = value;
                return;
            }
        }
        ensureCapacity(count);
        tags[count] = tag.toUpperCase();
        if (len < 0x80)	{
            lengths[count] = HexUtils.intToHex(len, 2);
        } else if (len < 0x100)	{
            lengths[count] = "81";
            lengths[count] += HexUtils.intToHex(len, 2);
        } else if (len < 0x10000)	{
            lengths[count] = "82";
            lengths[count] += HexUtils.intToHex(len, 4);
        }
        values[count] = value;
        count++;
    }
}
