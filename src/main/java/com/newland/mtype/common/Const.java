package com.newland.mtype.common;

public final class Const {

    /**
     * The two-byte product IDs a reader reports in its device info. The commit holds none of the
     * values, so these are chosen: the model number's digits, with a suffix byte telling variants
     * apart.
     */
    public static final class PidLists {
        /**
         * These arrays are public and mutable, so a write changes them for every user; compare
         * them with Arrays.equals, not ==.
         */
        public static final byte[] ME11 = { 0x11, 0x00 };
        public static final byte[] ME30 = { 0x30, 0x00 };
        public static final byte[] ME30C = { 0x30, 0x0C };
        public static final byte[] ME30S = { 0x30, 0x05 };
        public static final byte[] ME31 = { 0x31, 0x00 };
        public static final byte[] ME31_NEW = { 0x31, 0x01 };
        public static final byte[] IM81 = { (byte) 0x81, 0x00 };
    }
}
