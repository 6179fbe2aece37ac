package com.newland.mtype.event;

import android.os.Handler;

/**
 * T narrows the events this listener hears, such as ConnectionCloseEvent.
 */
public interface DeviceEventListener<T extends DeviceEvent> {

    void onEvent(T event, Handler handler);

    /**
     * The handler the event should be delivered on, or null for the reader's own thread.
     */
    Handler getUIHandler();
}
