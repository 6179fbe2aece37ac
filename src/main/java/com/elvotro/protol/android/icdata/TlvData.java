/*
 * Holds one TLV element as three hex strings: tag, encoded length, and value. toByteArray decodes
 * each string and joins the bytes in tag, length, value order. That gives back the wire form that
 * the parser split apart. The setters allow any string, and nothing checks that len matches the
 * value's size.
 */
package com.elvotro.protol.android.icdata;

import com.elvotro.android.ftf.Util;

public class TlvData {
    private String tag;
    private String len;
    private String value;

    /**
     * 構造函數
     */
    public TlvData(String tag, String len, String value) {
        this.tag = tag;
        this.len = len;
        this.value = value;
    }

    public String getLen() {
        return len;
    }

    public String getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }

    public void setLen(String len) {
        this.len = len;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * 獲取標簽和值的字符串
     */
    public String tagAndValueString() {
        // Puts a fixed run of seven spaces between the tag and the value. The length is left out.
        return tag + "       " + value;
    }

    public String testToString() {
        return "tag: " + tag + ", len: " + len + ", value: " + value;
    }

    public byte[] toByteArray() {
        byte[] tagByte = Util.hexStringToByteArray(tag);
        byte[] lenByte = Util.hexStringToByteArray(len);
        byte[] valueByte = Util.hexStringToByteArray(value);

        // The output size is the sum of the three decoded parts, and each copy starts where the
        // previous part ended.
        byte[] data = new byte[tagByte.length + lenByte.length + valueByte.length];

        System.arraycopy(tagByte, 0, data, 0, tagByte.length);
        System.arraycopy(lenByte, 0, data, tagByte.length, lenByte.length);
        System.arraycopy(valueByte, 0, data, (tagByte.length + lenByte.length), valueByte.length);
        return data;
    }

    @Override
    public String toString() {
        // Joins the parts with no separator, so the result is the element's whole hex encoding.
        return tag + len + value;
    }

    public byte[] valueToByteArray() {
        return Util.hexStringToByteArray(value);
    }
}
