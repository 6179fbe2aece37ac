package com.dalvetec.standin;

/**
 * The card held to the built-in terminal's reader, for the native secure-module stand-in
 * (stubs/com/dalvetec/module/secureModule.c), which reads these fields. The caller sets them.
 */
public class SecureModuleCard {

    /** The module's card-check codes for how the card is presented. */
    public static final int NONE = 0;
    public static final int SWIPED = 0xA0;
    public static final int INSERTED = 0xA1;

    static volatile int presented = NONE;
    /** Track 2 of a swiped card, "PAN=YYMM...". */
    static volatile String track2;
    /** The chip's data objects (BER-TLV: 4F, 57, 5A, 9F26...) of an inserted card. */
    static volatile byte[] chip;
    /** The chip's offline PIN, or null for a card that asks for none. */
    static volatile String pin;

    public static void swipe(String track) {
        track2 = track;
        presented = SWIPED;
    }

    public static void insert(byte[] chipData, String offlinePin) {
        chip = chipData;
        pin = offlinePin;
        presented = INSERTED;
    }

    public static void remove() {
        presented = NONE;
    }
}
