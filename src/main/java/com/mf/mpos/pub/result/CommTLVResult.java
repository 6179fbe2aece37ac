/*
 * Parses a length-prefixed block of entries into a map keyed by one-byte tag, then returns each
 * value as raw bytes, a number, default-charset text or hex text. Each entry is a one-byte tag, a
 * two-byte big-endian length and the value. loadFromRecv must run before the getters; a missing
 * tag gives null bytes and strings, and zero numbers.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.util.Misc;

import java.util.HashMap;

public class CommTLVResult extends CommResult {
	HashMap<Byte, byte[]> data = new HashMap<Byte, byte[]>();

	/**
	 * 降序组合
	 */
	static int Bytes2Int(byte[] bytes) {
		int nTemp = 0;
		if (null != bytes)
			nTemp = Bytes2Int(bytes, 0, bytes.length);
		return nTemp;
	}

	/**
	 * Reads nlen bytes from offset as an unsigned big-endian number, so {0x01, 0x02} gives 1*256+2
	 * = 258. More than four bytes wrap in int arithmetic.
	 */
	static int Bytes2Int(byte[] bytes, int offset, int nlen) {
		int nTemp = 0;
		if (null != bytes) {
			for (int i = 0; i < nlen; i++) {
				nTemp = nTemp * 256 + (bytes[i + offset] & 0xFF);
			}
		}
		return nTemp;

	}

	/**
	 * True only when the value reads as exactly 1, so a missing tag gives false.
	 */
	public boolean GetBoolean(byte tag) {
		return GetInt(tag) == 1;
	}

	public boolean GetBoolean(ReadCardResult.Tag tag) {
		return GetBoolean(tag.toByte());
	}

	public byte[] GetBytes(byte tag) {
		if (data.containsKey(tag))
			return data.get(tag);
		else
			return null;
	}

	public int GetInt(byte tag) {
		return Bytes2Int(GetBytes(tag));
	}

	public int GetInt(ReadCardResult.Tag tag) {
		return GetInt(tag.toByte());
	}

	public String GetString(byte tag) {
		if (null == GetBytes(tag)) {
			return null;
		}
		return new String(GetBytes(tag));
	}

	public String GetString(ReadCardResult.Tag tag) {
		return GetString(tag.toByte());
	}

	public String GetStringHex2Asc(byte tag) {
		String hex = null;
		byte[] bytes = GetBytes(tag);
		if (null != bytes) {
			hex = Misc.hex2asc(bytes, bytes.length * 2, 0);
		}

		return hex;
	}

	public String GetStringHex2Asc(ReadCardResult.Tag tag) {
		return GetStringHex2Asc(tag.toByte());
	}

	public void loadFromRecv(MessageRecv messageRecv) {
		byte[] dataRecv = messageRecv.readLLByte();
		int pos = 0;
		while (pos < dataRecv.length) {
			byte tag = dataRecv[pos++];
			// An entry too short for its two length bytes, or for its stated value length, ends
			// parsing. Entries already stored stay, and a repeated tag replaces the earlier value.
			if (dataRecv.length - pos < 2) {
				break;
			}
			int len = Bytes2Int(dataRecv, pos, 2);
			pos += 2;
			if (len > dataRecv.length - pos) {
				break;
			}
			byte[] dst = new byte[len];
			System.arraycopy(dataRecv, pos, dst, 0, len);
			pos += len;
			data.put(tag, dst);
		}
	}
}
