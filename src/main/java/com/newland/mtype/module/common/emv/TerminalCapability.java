package com.newland.mtype.module.common.emv;

/**
 * Terminal capabilities (9F33): card input, cardholder verification and security.
 */
public class TerminalCapability extends AbstractBitSetting {
    public static final int TC_Manual_Key_Entry = 0;
    public static final int TC_Magnetic_Stripe = 1;
    public static final int TC_IC_With_Contacts = 2;
    public static final int TC_Plaintext_PIN = 8;
    public static final int TC_Enciphered_PIN_Online = 9;
    public static final int TC_Signature_Paper = 10;
    public static final int TC_Enciphered_PIN_Offline = 11;
    public static final int TC_No_CVM_Required = 12;
    public static final int TC_Cardholder_Cert = 15;
    public static final int TC_SDA = 16;
    public static final int TC_DDA = 17;
    public static final int TC_Card_Capture = 18;
    public static final int TC_CDA = 20;

    public TerminalCapability() {
        // Three bytes hold card input (bits 0–7), cardholder verification (8–15) and security
        // (16–23). Bit 9 is byte 1's b7, mask 0x40.
        super(3);
    }
}
