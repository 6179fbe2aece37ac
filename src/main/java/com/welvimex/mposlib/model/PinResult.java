package com.welvimex.mposlib.model;

/**
 * A PIN entry's result as the app.swipe flow reads it.
 */
public class PinResult extends InputPinResponse {
    /**
     * @return the PIN length; 0 when the cardholder entered no PIN
     */
    public int getStatus() {
        // Status and PIN length are the same number, so any nonzero status means a PIN was
        // entered.
        return getPinLength();
    }
}
