package com.newland.me.module.emv;

import com.newland.mtype.module.common.emv.AbstractEmvPackage;
import com.newland.mtype.util.ISOUtils;

/**
 * What a transaction runs with: the card's interface (0 contact, 1 contactless), the amount in
 * minor units, and by tag the amounts (9F02, 9F03), the transaction type (9C), the core step to
 * run to (DF71), forced online (DF72), account selection (DF73) and the kernel's own transaction
 * type (DF7C).
 */
public class EmvTransProperty extends AbstractEmvPackage {
    private int mediaType;
    private String amount;

    public EmvTransProperty() {
        super(0x9F02, 0x9F03, 0x9C, 0xDF71, 0xDF72, 0xDF73, 0xDF7C);
    }

    public int getMediaType() {
        return mediaType;
    }

    protected void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
        // Keeps the text and its 9F02 form together; change the amount only through this setter.
        setValue(0x9F02, toNumeric12(amount));
    }

    /**
     * Digits as an EMV amount: 12 digits of BCD, zero-filled in front.
     */
    protected static byte[] toNumeric12(String digits) {
        // Example: "1234" becomes "000000001234", six bytes 00 00 00 00 12 34. More than 12 digits
        // pass through unpadded.
        StringBuilder filled = new StringBuilder(digits);
        while (filled.length() < 12) {
            filled.insert(0, '0');
        }
        return ISOUtils.hex2byte(filled.toString());
    }
}
