package com.sunmi.pay.hardware.aidl.system;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stands in for the basic operations of Sunmi's terminal service. The TUSN is the terminal's
 * serial ({@link Build#getSerial}). The terminal's TUSN key is not rebuilt: the cipher text here
 * is the SHA-256 digest of the random factor followed by the TUSN, as upper-case hex.
 */
public class BasicOpt {

    public String getTUSNPlaintext() {
        return Build.getSerial();
    }

    public String getTUSNCiphertext(String random) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((random + getTUSNPlaintext()).getBytes(StandardCharsets.US_ASCII));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in pays one way only: the mode is taken and not used. */
    public void setPayMode(int mode) {
    }
}
