package com.newland.mtype.event;

/**
 * The end of a process on the reader: it succeeded, the holder cancelled it, or it failed with an
 * exception.
 */
public abstract class AbstractProcessDeviceEvent implements DeviceEvent {
    private final boolean userCanceled;
    private final Throwable exception;

    protected AbstractProcessDeviceEvent(boolean userCanceled, Throwable exception) {
        this.userCanceled = userCanceled;
        this.exception = exception;
    }

    public boolean isSuccess() {
        // A cancelled event is not a success even without an exception, and an event that failed
        // is never one.
        return !userCanceled && exception == null;
    }

    public boolean isUserCanceled() {
        return userCanceled;
    }

    /**
     * Ignores userCanceled, so an event can be both cancelled and failed.
     */
    public boolean isFailed() {
        return exception != null;
    }

    public Throwable getException() {
        return exception;
    }
}
