package com.newland.mtype;

/**
 * A failure while talking to a reader, with the code that names it.
 */
public class DeviceRTException extends RuntimeException {
    /**
     * Fixed at construction; both constructors require it.
     */
    private final int code;

    public DeviceRTException(int code, String message) {
        super(message);
        this.code = code;
    }

    public DeviceRTException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
