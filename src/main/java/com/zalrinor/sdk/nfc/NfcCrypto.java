/*
 * Builds hex results from DesUtils.crypt calls with mode 0: buildMac joins two results, and
 * encryptPadded pads its inputs with F and processes them in 16-character chunks.
 */
package com.zalrinor.sdk.nfc;

public class NfcCrypto {
    public static String buildMac(String hex, String body, String key) {
        String data = hex + "FF" + body;
        String icv = "FFFFFFFFFFFFFFFF";
        String left = DesUtils.crypt(data, key, 0);
        String xor = DesUtils.xor(data, icv);
        String right = DesUtils.crypt(xor, key, 0);
        return left + right;
    }

    public static String encryptPadded(String data1, String data2, String key) {
        String padded = data1;
        for (int i = 0, length = data1.length(); i < 48 - length; ++i) {
            padded += "F";
        }

        String padded2 = "";
        if (data2 != null && data2.length() > 0) {
            padded2 = data2;
            // When data2's length is already a multiple of 16, a full block of sixteen F is still
            // added, e.g. 16 characters become 32.
            for (int i = 0, v2 = data2.length() % 16; i < 16 - v2; ++i) {
                padded2 += "F";
            }
        }

        String input = padded + padded2;
        // Characters past the last full 16-character chunk are not processed.
        int blocks = input.length() / 16;
        String output = "";
        for (int block = 0; block < blocks; ++block) {
            output += DesUtils.crypt(input.substring(block * 16, (block + 1) * 16), key, 0);
        }
        return output;
    }
}
