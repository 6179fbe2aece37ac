package com.mf.mpos.pub;

import com.mf.mpos.util.Misc;

/**
 * One tag-length-value item as Misc's TLV routines parse and pack it; tag holds up to two bytes.
 */
public class EmvTlvData {
	/**
	 * Two bytes of room; tagLen says how many are in use, 1 or 2.
	 */
	public byte[] tag = new byte[2];
	public int tagLen;
	public byte[] data = new byte[0];
	public int dataLen;

	public void setdata(byte[] buf, int off, int len) {
		data = Misc.getByteArray(buf, off, len);
		dataLen = len;
	}

	public boolean isTag(byte[] t) {
		// A t of another length never matches, even when its first bytes equal the tag.
		return t.length == tagLen && Misc.memcmp(tag, t, tagLen) == 0;
	}

	/** The value as hex text. */
	public String datahex2asc() {
		// Two hex characters per byte, so a 3-byte value gives 6 characters.
		return Misc.hex2asc(data, dataLen * 2, 0);
	}

	/** The value as hex text, with a trailing F pad dropped when removeF is set. */
	public String datahex2asc(boolean removeF) {
		return Misc.hex2asc(data, dataLen * 2, 0, removeF);
	}

	/** The value as GBK text. */
	public String data2asc() {
		return Misc.BytesToStr(data, 0, dataLen);
	}
}
