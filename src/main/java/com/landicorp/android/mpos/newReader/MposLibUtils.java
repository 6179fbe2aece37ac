package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.commonClass.MPosInputPinDataIn;

public class MposLibUtils {

    /** The longest PIN the reader takes (ISO 9564 allows 4 to 12 digits). */
    public static final int MAX_PIN_LENGTH = 12;

    /** The PIN entry request: PIN length limits, the PIN key's index, the amount (6 BCD bytes) and the PAN. */
    public static MPosInputPinDataIn createMPosInputPinDataIn(byte minLength, byte keyIndex, byte maxLength, byte[] amount, String pan) {
        MPosInputPinDataIn in = new MPosInputPinDataIn();
        in.setMinLength(minLength);
        in.setKeyIndex(keyIndex);
        in.setMaxLength(maxLength);
        in.setAmount(amount);
        in.setPan(pan);
        return in;
    }
}
