package com.mf.mpos.message;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.util.Misc;

/**
 * One frame from the reader (layout in MessageSend), read field by field from the start of its
 * data. Reading past the end gives zero bytes.
 */
public class MessageRecv {
	final CommEnum.COMMRET commret;
	final int cmd;
	final byte[] data;
	int pos;

	public MessageRecv(CommEnum.COMMRET ret) {
		// Command 0, which no defined code uses, with no data.
		this(ret, 0, new byte[0]);
	}

	MessageRecv(CommEnum.COMMRET ret, int cmd, byte[] data) {
		this.commret = ret;
		this.cmd = cmd;
		this.data = data;
	}

	static byte lrc(byte[] b, int from, int to) {
		byte x = 0;
		for (int i = from; i < to; i++)
			x ^= b[i];
		return x;
	}

	/**
	 * The length of the frame that starts at buf[0], 0 while it is incomplete, -1 when buf[0]
	 * starts no frame or the frame is damaged.
	 */
	public static int frameLength(byte[] buf, int len) {
		if (len < 1)
			return 0;
		if (buf[0] != MessageSend.STX)
			return -1;
		if (len < 3)
			return 0;
		// LEN counts CMD and DATA, so under 2 cannot hold a command.
		int n = ((buf[1] & 0xFF) << 8) | (buf[2] & 0xFF);
		if (n < 2)
			return -1;
		// Adds STX, two LEN bytes, ETX and LRC: LEN 2 gives 7 bytes.
		int total = n + 5;
		if (len < total)
			return 0;
		// The LRC spans LEN through ETX, the same span pack uses.
		if (buf[total - 2] != MessageSend.ETX || lrc(buf, 1, total - 2) != buf[total - 1])
			return -1;
		return total;
	}

	/** The frame of frameLength's count at buf[0]. */
	public static MessageRecv parse(byte[] buf, int total) {
		int cmd = ((buf[3] & 0xFF) << 8) | (buf[4] & 0xFF);
		// Data is total minus 7: STX, LEN, CMD, ETX and LRC.
		return new MessageRecv(CommEnum.COMMRET.NOERROR, cmd, Misc.getByteArray(buf, 5, total - 7));
	}

	public CommEnum.COMMRET getCommRet() {
		return commret;
	}

	public int getCmd() {
		return cmd;
	}

	public byte readByte() {
		return pos < data.length ? data[pos++] : 0;
	}

	public byte[] readBytes(int n) {
		// pos is clamped only for the copy and still moves by n, so later reads stay past the end.
		byte[] b = Misc.getByteArray(data, Math.min(pos, data.length), n);
		pos += n;
		return b;
	}

	/** n bytes of GBK text, cut at the first zero byte. */
	public String readString(int n) {
		return Misc.BytesToStrByJniGBK(readBytes(n), 0, n);
	}

	public byte[] readLLByte() {
		byte[] b = Misc.LLxx2Byte(data, pos);
		// Skips the 2 length bytes as well as the content.
		pos += 2 + b.length;
		return b;
	}

	/** An LL field as hex text when hex is set (BCD digits such as a PAN), else as GBK text. */
	public String readLLString(boolean hex) {
		byte[] b = readLLByte();
		return hex ? Misc.hex2asc(b) : Misc.BytesToStr(b);
	}
}
