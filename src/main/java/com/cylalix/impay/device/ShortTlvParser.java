/*
 * Splits a byte array into tag-length-value entries, where a tag is either one byte from a fixed
 * set or a multi-byte pattern given as hex. Each constructor sets only tags or only patterns, and
 * both parse methods test tags first. parseTlv copies each value into a TlvEntry, while
 * parseTlvShallow keeps only tag and length. Bytes that start no known tag are skipped one at a
 * time.
 */
package com.cylalix.impay.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShortTlvParser {
	private byte[] tags;
	private byte[][] patterns;

	public ShortTlvParser(byte[] tags)
	{
		this.tags = tags;
	}

	public ShortTlvParser(String[] patterns)
	{

		loadPatterns(patterns);
	}

	/**
	 * A null or empty array leaves patterns null, so the parser then returns no entries; each
	 * decoded pattern is printed to standard output.
	 */
	private void loadPatterns(String[] patternStrings) {
		if (patternStrings != null && patternStrings.length > 0)
		{

			this.patterns = new byte[patternStrings.length][];
			for (int i = 0; i < patternStrings.length; i++)
			{
				this.patterns[i] = hexToBytes(patternStrings[i]);

				System.out.println(Arrays.toString(this.patterns[i]));
			}
		}

	}

	/**
	 * Returns null for null, empty or odd-length input; otherwise each pair of hex digits becomes
	 * one byte, e.g. "9F02" gives {-97, 2}. Non-hex digits make Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static byte[] hexToBytes(String hexString) {
		if (hexString == null || hexString.length() == 0
			|| hexString.length() % 2 != 0)
		{
			return null;
		}
		byte[] result = new byte[hexString.length() / 2];
		StringBuffer sb = new StringBuffer(hexString);
 

		for (int i = 0; i < sb.length() - 1; i += 2)
		{
			String bitString = hexString.substring(i, i + 2);
			result[i / 2] = (byte) Integer.parseInt(bitString, 16);
		}
		return result;
	}

	/**
	 * 语法:键(tag)-长度(len)-值(value)
	 * 
	 * 1）标签域是1个字节或一个预设的字节序列； 2）长度域由1个字节组成 3）值域是可变长度的字段组成
	 */
	public TlvEntry[] parseTlv(byte[] data)
	{
		List<TlvEntry> entries = new ArrayList<TlvEntry>();
		int offset = 0;
		boolean isValid = false;
		if (this.tags != null)
		{
			// find tag list
			while (offset < data.length)
			{
				// Tag entries are named with String.valueOf on the signed byte, so tag 0x9F
				// becomes "-97", not "9F".
				byte thisTag = data[offset];
				isValid = false;
				for (int i = 0; i < this.tags.length; i++)
				{
					if (thisTag == this.tags[i])
					{
						if (offset + 1 >= data.length)
							return entries.toArray(new TlvEntry[0]);
						offset += 1;
						int thisLen = data[offset] & 0xff;
						// Example: tags {0x01} and data 01 02 AA BB give one entry with tag "1",
						// length 2 and value AA BB, ending at offset 4; with a length byte of 03,
						// parsing stops here and returns only earlier entries.
						if (thisLen > data.length - offset - 1)
							return entries.toArray(new TlvEntry[0]);

						byte[] thisData = new byte[thisLen];
						offset += 1;// move to next data position
						System.arraycopy(data, offset, thisData, 0, thisLen);
						TlvEntry singleEntry = new TlvEntry(
							String.valueOf(thisTag), thisLen, thisData);
						entries.add(singleEntry);
						offset += thisLen;// move to next tag position
						isValid = true;
					}

				}

				if (!isValid)
				{
					offset += 1;
				}
			}

		}
		else if (this.patterns != null)
		{
			while (offset < data.length)
			{
				isValid = false;
				for (int i = 0; i < this.patterns.length; i++)
				{
					byte[] thisPattern = this.patterns[i];

					// copyOfRange pads past the end with zero bytes, but lenPosition then lies
					// beyond the end, so such a match is rejected below.
					byte[] thisData = Arrays.copyOfRange(data, offset, offset
						+ thisPattern.length);
					int lenPosition = offset + thisPattern.length;
					if (!Arrays.equals(thisPattern, thisData))
						continue;

					if (lenPosition >= data.length)
						continue;
					int thisLen = data[lenPosition] & 0xff;

					offset = lenPosition + 1;
					if (thisLen > data.length - offset)
						return entries.toArray(new TlvEntry[0]);
					thisData = new byte[thisLen];
					byte[] hexPattern = thisPattern;
					System.arraycopy(data, offset, thisData, 0, thisLen);
					TlvEntry singleEntry = new TlvEntry(
						GPMethods.bytesToHexString(hexPattern), thisLen,
						thisData);
					entries.add(singleEntry);
					System.out.println(singleEntry);
					offset += thisLen;// move to next tag position
					isValid = true;
					// The first matching pattern wins, so when one pattern is a prefix of another
					// the longer one must be listed first.
					break;
				}
				if (!isValid)
				{
					offset += 1;
				}
			}

		}

		TlvEntry[] entryArray = new TlvEntry[0];

		return entries.toArray(entryArray);
	}

	/**
	 * 语法:键(tag)-长度(len)-无值(value)
	 */
	public TlvEntry[] parseTlvShallow(byte[] data)
	{
		List<TlvEntry> entries = new ArrayList<TlvEntry>();
		int offset = 0;
		boolean isValid = false;
		if (this.tags != null)
		{
			// find tag list
			while (offset < data.length)
			{
				byte thisTag = data[offset];

				for (int i = 0; i < this.tags.length; i++)
				{
					if (thisTag == this.tags[i])
					{
						if (offset + 1 >= data.length)
							break;
						// Only the tag and length byte are consumed, so the value bytes that
						// follow are also scanned as possible tags.
						offset += 1;// move to next len entry
						// The length byte is read as unsigned, giving 0 to 255.
						int thisLen = data[offset] & 0xff;
						TlvEntry singleEntry = new TlvEntry(
							String.valueOf(thisTag), thisLen, null);
						entries.add(singleEntry);
					}

				}
				offset += 1;
			}

		}
		else if (this.patterns != null)
		{
			while (offset < data.length)
			{
				isValid = false;
				for (int i = 0; i < this.patterns.length; i++)
				{
					byte[] thisPattern = this.patterns[i];
					byte[] thisData = Arrays.copyOfRange(data, offset, offset
						+ thisPattern.length);
					int lenPosition = offset + thisPattern.length;
					if (!Arrays.equals(thisPattern, thisData))
						continue;

					if (lenPosition >= data.length)
						continue;
					int thisLen = data[lenPosition] & 0xff;
					TlvEntry singleEntry = new TlvEntry(
						GPMethods.bytesToHexString(thisPattern), thisLen, null);
					entries.add(singleEntry);
					System.out.println(singleEntry);
					// The next pass starts at the length byte itself, so value bytes are scanned
					// for patterns too.
					offset = lenPosition;
					isValid = true;
					break;
				}
				if (!isValid)
				{
					offset += 1;
				}
			}

		}

		TlvEntry[] entryArray = new TlvEntry[0];

		return entries.toArray(entryArray);
	}
}
