package com.newland.emv.jni.type;

/**
 * Stand-in for the level-2 EMV kernel's CA public key record (the native library can't be had).
 * Array sizes are chosen.
 */
public class capk {
    public byte[] _rid = new byte[5];
    public byte _index;
    public byte _hash_algorithm;
    public byte _pk_algorithm;
    public byte[] pk_modulus = new byte[248];
    public byte pk_mod_len;
    public byte[] pk_exponent = new byte[3];
    public byte[] _hashvalue = new byte[20];
    public byte[] _expired_date = new byte[4];
}
