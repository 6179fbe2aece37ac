package com.newland.mtype;

/**
 * A call to a reader with arguments it can't take.
 */
public class DeviceInvokeException extends RuntimeException {

    /**
     * Unchecked, so arguments a reader can't take surface as a runtime failure.
     */
    public DeviceInvokeException(String message) {
        super(message);
    }
}
