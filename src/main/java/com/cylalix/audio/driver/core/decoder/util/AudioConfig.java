package com.cylalix.audio.driver.core.decoder.util;

/**
 * Settings of driver D, shared by the API, the audio objects and the decoder threads.
 */
public class AudioConfig {
    /**
     * Only the mode constants are final. Every other field is mutable static state shared by the
     * whole process.
     */
    public static final int modeFirst = 1;
    public static final int modeSecond = 2;
    public static final int modeBoth = 3;

    /**
     * A sample counts as signal only when its magnitude is above this value.
     */
    public static int minAvailableAmplitude = 3000;
    /**
     * Highest magnitude the decoder has seen.
     */
    public static int peakLevel = 0;
    /**
     * Milliseconds the reply may take, counted from the last send or wait signal.
     */
    public static int timeOut = 3000;
    /**
     * Milliseconds the send thread waits after playing a frame.
     */
    public static int playDelay = 0;
    /**
     * Set together with the other settings here. Nothing in this class reads it.
     */
    public static long delayTime = 0;
    /**
     * With the prefix on, every command carries the 2-byte send id and the reply must echo it.
     */
    public static boolean cmdPrefix = true;
    public static boolean debugMode = false;
    /**
     * A static int, so one value applies to every exchange in the process.
     */
    public static int fileSaveMode = 0;
    public static boolean fixWave = false;
    public static boolean absZero = false;
    public static boolean absMode = false;
    /**
     * The record buffer is at least initBufferArgs KiB, the track buffer initTrackBufferArgs times
     * the platform minimum.
     */
    public static int initBufferArgs = 4;
    public static int initTrackBufferArgs = 2;
}
