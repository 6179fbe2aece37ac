package com.mf.mpos.message;

import com.mf.mpos.util.Misc;

import java.io.ByteArrayOutputStream;

/**
 * One command to the reader.
 *
 * <p>The frame, the same both ways, was chosen here since the code fixes none:
 * STX 0x02, LEN (2 bytes, big-endian, the length of CMD and DATA), CMD (2 bytes, big-endian),
 * DATA, ETX 0x03, LRC (XOR of the bytes from LEN to ETX). A reply carries the command code of its
 * request. Inside DATA, numbers are big-endian, an enum is one byte holding its ordinal, text is
 * GBK, and an LL field is a 2-byte BCD length (as Misc.byte2LLxx) followed by that many bytes.
 *
 * <p>The codes 0x8002, 0x8003, 0x8005, 0x8006, 0x8007 and 0x1A25 are the callers'; the 0x1Axx codes
 * below are chosen here. CMD_STEP is sent by the reader, unasked, while a ReadCard waits.
 */
public class MessageSend {
	public static final int STX = 0x02;
	public static final int ETX = 0x03;

	public static final int CMD_SETDEVICEPARAMS = 0x8002;
	public static final int CMD_GETDEVICEPARAMS = 0x8003;
	public static final int CMD_READMAGTRACK = 0x8005;
	public static final int CMD_READICTRACK = 0x8006;
	public static final int CMD_GETKSN = 0x8007;
	public static final int CMD_TRANSPIN = 0x1A25;

	/**
	 * Codes must all differ, since a reply is matched by command code alone.
	 */
	public static final int CMD_READPOSINFO = 0x1A01;
	public static final int CMD_RESETPOS = 0x1A02;
	public static final int CMD_GETDATETIME = 0x1A03;
	public static final int CMD_SETDATETIME = 0x1A04;
	public static final int CMD_OPENCARDREADER = 0x1A05;
	public static final int CMD_READMAGCARD = 0x1A06;
	public static final int CMD_STARTEMV = 0x1A07;
	public static final int CMD_GETEMVDATA = 0x1A08;
	public static final int CMD_GETEMVICDATA = 0x1A09;
	public static final int CMD_EMVONLINERSP = 0x1A0A;
	public static final int CMD_ENDEMV = 0x1A0B;
	public static final int CMD_READCARD = 0x1A0C;
	public static final int CMD_CALMAC = 0x1A0D;
	public static final int CMD_CALPIN = 0x1A0E;
	public static final int CMD_INPUTPIN = 0x1A0F;
	public static final int CMD_LOADMAINKEY = 0x1A10;
	public static final int CMD_LOADWORKKEY = 0x1A11;
	public static final int CMD_AIDMANAGE = 0x1A12;
	public static final int CMD_PUBKEYMANAGE = 0x1A13;
	public static final int CMD_UPDATEPOS = 0x1A14;
	/** Sends a KEYINDEX; the reply is a status (0 done), a new track key under that main key (16 bytes) and its check value (4 bytes). */
	public static final int CMD_SESSIONKEY = 0x1A15;
	/** Sends the code's type (1 byte) and LL its content, which the reader shows; the reply is a status (0 shown). */
	public static final int CMD_SHOWQRCODE = 0x1A16;
	/**
	 * A request must not use this code, or MessageComm would return a step frame as its reply.
	 */
	public static final int CMD_STEP = 0x1AFF;

	final int cmd;
	final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public MessageSend(int cmd) {
		this.cmd = cmd;
	}

	public int getCmd() {
		return cmd;
	}

	public void Add(byte b) {
		data.write(b);
	}

	public void Add(short s) {
		// ByteArrayOutputStream.write keeps the low 8 bits, so 0x1234 writes 12 then 34.
		data.write(s >> 8);
		data.write(s);
	}

	public void Add(int i) {
		// Big-endian: 0x01020304 writes 01 02 03 04.
		Add((short) (i >> 16));
		Add((short) i);
	}

	public void Add(byte[] b) {
		// A null array adds nothing, not even a length.
		if (b != null)
			data.write(b, 0, b.length);
	}

	public void Add(String s) {
		Add(s == null ? null : Misc.StrToBytes(s));
	}

	public void AddLL(byte[] b) {
		// Null still writes a length, so null and empty encode alike.
		Add(Misc.byte2LLxx(b == null ? new byte[0] : b));
	}

	public void AddLL(String s) {
		AddLL(s == null ? null : Misc.StrToBytes(s));
	}

	/** The whole frame. */
	public byte[] pack() {
		byte[] body = data.toByteArray();
		// LEN counts 2 CMD bytes plus DATA: 3 data bytes give LEN 5.
		int n = body.length + 2;
		// Plus 5 for STX, two LEN bytes, ETX and LRC: LEN 5 gives 10 bytes.
		byte[] f = new byte[n + 5];
		f[0] = STX;
		f[1] = (byte) (n >> 8);
		f[2] = (byte) n;
		f[3] = (byte) (cmd >> 8);
		f[4] = (byte) cmd;
		System.arraycopy(body, 0, f, 5, body.length);
		f[f.length - 2] = ETX;
		// Computed last, over LEN through ETX, so those bytes must already be set.
		f[f.length - 1] = MessageRecv.lrc(f, 1, f.length - 2);
		return f;
	}
}
