/*
 * Checks NfcCrypto's padded encryption and MAC by decrypting with DesUtils in mode 1, and checks
 * TlvParser on nested templates and long-form lengths.
 */
package com.zalrinor.sdk.nfc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NfcCryptoTest {
    private static final String KEY = "133457799BBCDFF1";
    private static final String BLOCK = "0123456789ABCDEF";

    @Test
    public void encryptsPaddedBlocksThatDecryptBack() {
        // 36 hex digits of data and a 5-digit second field come back as four 16-digit blocks.
        // Identical plaintext blocks give identical ciphertext, and each short tail is padded with
        // F.
        String out = NfcCrypto.encryptPadded(BLOCK + BLOCK + "0123", "12345", KEY);

        assertEquals(64, out.length());
        // Known DES answer for this key and block.
        assertEquals("85E813540F0AB405", out.substring(0, 16));
        assertEquals(out.substring(0, 16), out.substring(16, 32));
        assertEquals("0123FFFFFFFFFFFF", DesUtils.crypt(out.substring(32, 48), KEY, 1));
        assertEquals("12345FFFFFFFFFFF", DesUtils.crypt(out.substring(48), KEY, 1));
    }

    @Test
    public void macHalvesAreTheDataAndItsComplementEncrypted() {
        String key = KEY + BLOCK;
        // The 32-hex-digit key is KEY followed by BLOCK. The first half holds the data, FF and the
        // second field, and the second half holds its bitwise complement, so 01 becomes FE and FF
        // becomes 00.
        String mac = NfcCrypto.buildMac("01234567", "ABCDEF", key);

        assertEquals(32, mac.length());
        assertEquals("01234567FFABCDEF", DesUtils.crypt(mac.substring(0, 16), key, 1));
        assertEquals("FEDCBA9800543210", DesUtils.crypt(mac.substring(16), key, 1));
    }

    @Test
    public void parsesTlvThroughTemplatesAndLongLengths() {
        String value = "";
        for (int i = 0; i < 130; i++) {
            value += "5A";
        }
        // Template 70 has length 0F, which is 15 bytes covering 5A and 9F36. 9F4B uses the long
        // form 81 82, where one length byte gives 130, so its 130 bytes of 5A must be skipped as a
        // value and not read as tags.
        String data = "700F" + "5A0862258888888888889F3602001C" + "9F4B8182" + value;
        TlvParser parser = new TlvParser();

        // The count is 3 because the template's children are returned in place of the template
        // itself.
        assertEquals(3, parser.parse(data));
        assertEquals("5A", parser.tags[0]);
        assertEquals("6225888888888888", parser.values[0]);
        // Tag lookup ignores case.
        assertEquals("001C", TlvParser.findTlvValue("9f36", data));
        assertEquals(value, TlvParser.findTlvValue("9F4B", data));

        parser.putValue("9f36", "001D");
        // buildTlv writes the tags in the requested order, with the updated 9F36 value.
        assertEquals("9F3602001D5A086225888888888888", parser.buildTlv(new String[] {"9F36", "5A"}));
    }
}
