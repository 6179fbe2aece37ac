package com.swiper.audio.api;

/**
 * Where an audio-jack reader stands: idle, waiting to be plugged, powering up, or ready with its
 * KSN.
 */
public enum AudioPortStatus {
    STATUS_IDLE,
    STATUS_WAIT_DEVICE,
    STATUS_DETECTING,
    STATUS_READY
}
