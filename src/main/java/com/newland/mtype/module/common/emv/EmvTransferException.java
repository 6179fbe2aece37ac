package com.newland.mtype.module.common.emv;

/**
 * An EMV transaction could not go on.
 */
public class EmvTransferException extends RuntimeException {

    /**
     * Unchecked, so the controller's methods can throw it without declaring it.
     */
    public EmvTransferException(String message) {
        super(message);
    }

    public EmvTransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
