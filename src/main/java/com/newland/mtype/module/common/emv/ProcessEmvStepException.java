package com.newland.mtype.module.common.emv;

/**
 * A step of an EMV transaction ended with a result the flow can't act on.
 */
public class ProcessEmvStepException extends EmvTransferException {
    /**
     * The step's result code, kept apart from the message so callers can branch on it.
     */
    private final int code;

    public ProcessEmvStepException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
