package com.newland.mtype;

/**
 * The reader waited for the holder (a card, a PIN) longer than it was allowed to.
 */
public class ProcessTimeoutException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare a wait that ran out.
     */
    public ProcessTimeoutException(String message) {
        super(message);
    }
}
