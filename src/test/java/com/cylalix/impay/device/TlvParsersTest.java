/*
 * Compares the two parsers: both scan a record for the given tags and read each value after its
 * length, but for tag 0x03 TlvParser reads two length bytes where ShortTlvParser reads one. Tags
 * given as hex text match multi-byte tags, and bytes that start no listed tag are skipped.
 */
package com.cylalix.impay.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TlvParsersTest {
	// Tag 0x01 with two bytes, then tag 0x03 whose length is 00 03 for TlvParser, 00 for ShortTlvParser.
	private static final byte[] RECORD = {0x01, 0x02, (byte) 0xAA, (byte) 0xBB, 0x03, 0x00, 0x03, 0x11, 0x22, 0x33};
	private static final byte[] TAGS = {0x01, 0x03};

	@Test
	public void tagThreeTakesTwoLengthBytesOnlyInTlvParser() {
		TlvEntry[] full = new TlvParser(TAGS).parseTlv(RECORD);
		assertEquals(2, full.length);
		// Tags come back as hex without a leading zero: 0x01 gives "1".
		assertEquals("1", full[0].getTag());
		assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB}, full[0].getData());
		assertEquals("3", full[1].getTag());
		assertEquals(3, full[1].getLength());
		assertArrayEquals(new byte[] {0x11, 0x22, 0x33}, full[1].getData());

		TlvEntry[] shortened = new ShortTlvParser(TAGS).parseTlv(RECORD);
		assertEquals(2, shortened.length);
		assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB}, shortened[0].getData());
		// Its single length byte, 00, gives tag 3 an empty value.
		assertEquals(0, shortened[1].getLength());
	}

	@Test
	public void patternsMatchMultiByteTagsAndSkipOtherBytes() {
		// The leading 00 and the 77 between entries start no listed tag and are skipped.
		byte[] data = {0x00, (byte) 0x9F, 0x26, 0x02, 0x12, 0x34, 0x77, 0x5A, 0x01, 0x56};
		String[] patterns = {"9F26", "5A"};
		for (TlvEntry[] entries : new TlvEntry[][] {new TlvParser(patterns).parseTlv(data), new ShortTlvParser(patterns).parseTlv(data)}) {
			assertEquals(2, entries.length);
			assertEquals("9F26", entries[0].getTag());
			assertArrayEquals(new byte[] {0x12, 0x34}, entries[0].getData());
			assertEquals("5A", entries[1].getTag());
			assertArrayEquals(new byte[] {0x56}, entries[1].getData());
		}
	}
}
