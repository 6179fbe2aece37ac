/*
 * Mutable holder for one tag-length-value item, with two tag characters, two integer lengths and a
 * string value exposed through unchecked getters and setters.
 */
package com.zenrebex.anf01.lib.model;

public class TLVModel {
    /**
     * Unset fields keep Java defaults: the null character for tags, 0 for lengths and null for the
     * value.
     */
    private char Tag;
    private char Tag2;
    private int TLen;
    private int len;
    private String value;

    public int getLen() {
        return len;
    }

    public int getTLen() {
        return TLen;
    }

    public char getTag() {
        return Tag;
    }

    public char getTag2() {
        return Tag2;
    }

    public String getValue() {
        return value;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public void setTLen(int TLen) {
        this.TLen = TLen;
    }

    public void setTag(char tag) {
        Tag = tag;
    }

    public void setTag2(char tag2) {
        Tag2 = tag2;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
