package com.newland.device.audio.channel.model;

/**
 * Whether the channel uses flow control.
 */
public enum Flow {
    /**
     * USED turns flow control on; NOT_USED leaves it off.
     */
    USED,
    NOT_USED
}
