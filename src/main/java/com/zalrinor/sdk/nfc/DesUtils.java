package com.zalrinor.sdk.nfc;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesUtils {
    /**
     * DES in ECB mode over whole 8-byte blocks of hex data: mode 0 encrypts, any other mode
     * decrypts. A 16-digit key is single DES; a 32- or 48-digit key is triple DES (K1 K2 K1 for 32).
     */
    public static String crypt(String data, String key, int mode) {
        try {
            byte[] k = HexUtils.toBytes(key);
            String algorithm = "DES";
            if (k.length > 8) {
                algorithm = "DESede";
                if (k.length == 16) {
                    // Triple DES needs 24 bytes. A 32-digit key is padded to 48 digits by
                    // appending its first 16, giving K1 K2 K1.
                    k = HexUtils.toBytes(key + key.substring(0, 16));
                }
            }
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            cipher.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, algorithm));
            return HexUtils.toHex(cipher.doFinal(HexUtils.toBytes(data)));
        } catch (Exception e) {
            // Bad hex, a bad key length, or data that is not whole 8-byte blocks all surface as
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Byte-wise XOR of two hex strings, as long as the first.
     */
    public static String xor(String a, String b) {
        byte[] x = HexUtils.toBytes(a);
        byte[] y = HexUtils.toBytes(b);
        // b must be at least as long as a; extra bytes of b are ignored.
        for (int i = 0; i < x.length; i++) {
            x[i] ^= y[i];
        }
        return HexUtils.toHex(x);
    }
}
