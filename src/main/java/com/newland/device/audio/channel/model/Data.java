package com.newland.device.audio.channel.model;

/**
 * Whether the channel carries data frames.
 */
public enum Data {
    /**
     * USED switches data frames on; NOT_USED leaves them off.
     */
    USED,
    NOT_USED
}
