package com.newland.mtype.module.common.emv;

import java.util.Arrays;

/**
 * A run of option bits, such as the terminal capabilities. Bit n is in byte n / 8, counted from
 * the byte's high bit (EMV's b8) down.
 */
public abstract class AbstractBitSetting {
    private final byte[] bits;

    protected AbstractBitSetting(int length) {
        this.bits = new byte[length];
    }

    protected AbstractBitSetting(byte[] bits, int length) {
        // A shorter array is padded with zero bytes and a longer one is cut to length.
        this.bits = Arrays.copyOf(bits, length);
    }

    public void set(int bit) {
        // Bit 9 is byte 1 with mask 0x80 >> 1 = 0x40, that is b7. A bit at or past length * 8
        // throws ArrayIndexOutOfBoundsException.
        bits[bit / 8] |= 0x80 >> (bit % 8);
    }

    public void unset(int bit) {
        bits[bit / 8] &= ~(0x80 >> (bit % 8));
    }

    public byte[] toByteArray() {
        return bits.clone();
    }

    public int getLength() {
        return bits.length;
    }
}
