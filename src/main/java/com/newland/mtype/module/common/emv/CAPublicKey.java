package com.newland.mtype.module.common.emv;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A certification authority's public key, known by its RID (9F06) and index (9F22): its hash and
 * key algorithms (DF06, DF07), modulus (DF02), exponent (DF04), check value (DF03) and expiry
 * (DF05, BCD YYYYMMDD).
 */
public class CAPublicKey extends AbstractEmvPackage {

    public CAPublicKey() {
        super(0x9F06, 0x9F22, 0xDF06, 0xDF07, 0xDF02, 0xDF04, 0xDF03, 0xDF05);
    }

    public CAPublicKey(int index, int hashAlgorithm, int pkAlgorithm, byte[] modulus, byte[] exponent,
            byte[] checkValue, Date expirationDate, byte[] rid) {
        this();
        // A null argument leaves its tag unset.
        setValue(0x9F06, rid);
        // Index and algorithm numbers keep only their low byte.
        setByte(0x9F22, index);
        setByte(0xDF06, hashAlgorithm);
        setByte(0xDF07, pkAlgorithm);
        setValue(0xDF02, modulus);
        setValue(0xDF04, exponent);
        setValue(0xDF03, checkValue);
        // The eight yyyyMMdd digits pack two to a byte into the four BCD bytes of DF05.
        setHex(0xDF05, new SimpleDateFormat("yyyyMMdd").format(expirationDate));
    }

    public byte[] getRid() {
        return getValue(0x9F06);
    }
}
