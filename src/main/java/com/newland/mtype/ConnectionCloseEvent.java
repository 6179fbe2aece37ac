package com.newland.mtype;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

/**
 * The link to a reader closed: a success when it was closed on request, else it carries the
 * failure that broke it.
 */
public class ConnectionCloseEvent extends AbstractProcessDeviceEvent {

    public ConnectionCloseEvent(Throwable exception) {
        // Never marked as cancelled by the holder; it is a success only when exception is null.
        super(false, exception);
    }
}
