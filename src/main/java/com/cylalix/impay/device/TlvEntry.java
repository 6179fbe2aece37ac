/*
 * Plain record of one tag, its length and its value bytes, produced by both parsers;
 * parseTlvShallow leaves data null. The constructor and setData keep the given array reference
 * without copying it.
 */
package com.cylalix.impay.device;

import java.util.Arrays;

public class TlvEntry {
	private String tag;
	private int len;
	private byte[] data;
	
	
	public TlvEntry() {
		super();
	}
	public TlvEntry(String tag, int len, byte[] data) {
		super();
		this.tag = tag;
		this.len = len;
		this.data = data;
	}
	public String getTag() {
		return tag;
	}
	
	
	public void setLength(int len) {
		this.len = len;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}

	
	
	public int getLength() {
		return len;
	}

	public byte[] getData() {
		return data;
	}
	@Override
	public String toString() {
		// A null data array prints as "null".
		return "TLV [tag=" + tag + ", len=" + len + ", data=" + Arrays.toString(data) + "]";
	}
}
