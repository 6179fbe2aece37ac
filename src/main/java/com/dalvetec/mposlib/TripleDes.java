package com.dalvetec.mposlib;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Triple DES in ECB mode, without padding. */
public class TripleDes {

    /** Encrypts data (a multiple of eight bytes) under a 24-byte key. */
    public static byte[] Des3EncodeECB(byte[] key, byte[] data) throws Exception {
        // With NoPadding, doFinal throws for data whose length is not a multiple of eight bytes.
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        return cipher.doFinal(data);
    }
}
