package com.newland.device.audio.channel.model;

/**
 * Whether the channel powers the reader with a carrier on the audio signal.
 */
public enum Power {
    /**
     * USED powers the reader from the audio carrier; NOT_USED does not.
     */
    USED,
    NOT_USED
}
