package com.newland.mtype.module.common.emv;

/**
 * The terminal's EMV parameters, set by tag: capabilities (9F33, 9F40), type and entry mode
 * (9F35, 9F39), the kernel's ICS (DF7A), acquirer and merchant (9F01, 9F15, 9F16, 9F4E), currency
 * and country (5F2A, 5F36, 9F3C, 9F3D, 9F1A), serial number and terminal id (9F1E, 9F1C), default
 * TDOL (DF45), application selection (DF01) and the fallback entry mode (DF40).
 */
public class TerminalConfig extends AbstractEmvPackage {

    public TerminalConfig() {
        // This order is getRelativeTags' order. pack writes values in the order they were first
        // set.
        super(0xDF7A, 0x9F35, 0x9F33, 0x9F40, 0x9F39, 0x9F01, 0x9F15, 0x9F16, 0x9F4E, 0x5F2A, 0x5F36, 0x9F3C,
                0x9F3D, 0x9F1A, 0x9F1E, 0x9F1C, 0xDF45, 0xDF01, 0xDF40);
    }
}
