package com.newland.mtype;

import android.content.Context;

import com.newland.mtype.event.DeviceEventListener;

/**
 * Connects to a reader over the link that DeviceConnParams describe.
 */
public interface DeviceDriver {

    /**
     * Opens the link and returns the reader on it. closeListener hears when the link closes later.
     * A link that can't be opened throws.
     */
    Device connect(Context context, DeviceConnParams params, DeviceEventListener<ConnectionCloseEvent> closeListener);
}
