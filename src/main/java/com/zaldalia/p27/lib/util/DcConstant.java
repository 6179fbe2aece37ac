package com.zaldalia.p27.lib.util;

public class DcConstant {
    /**
     * Static and mutable, so one switch serves the whole process.
     */
    public static boolean isDebug = false;

    // The commit holds no MAC key; this 8-byte DES key is a chosen value.
    public static final String MACKey = "P27MACK1";
}
