/*
 * Encrypts with single DES in ECB mode without padding, so data must fill whole 8-byte blocks; any
 * failure is printed and yields null.
 */
package com.zaldalia.p27.lib.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES, ECB, no padding.
 */
public class DESUtils {

    public static byte[] encryptMode(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
