/*
 * Each section keeps one start time in a static array shared by every caller. begin stamps
 * System.nanoTime and end logs the elapsed microseconds, for example 1,500,000 ns as "1500us".
 * Loop and read counts are separate and are only logged by markTimeoutEnd.
 */
package com.cylalix.audio.driver.core.decoder.util;

/**
 * Times the decoder's sections (run step, sync scan, buffer shift, track write, reply wait) and
 * counts receive passes; the times are logged in debug mode.
 */
public class Profiler {
    /**
     * The index of each name is the section number used by the method pairs, such as 4 for
     * markSendEnd and markTimeout.
     */
    private static final String[] SECTIONS = {"advance", "scan", "shift", "write", "reply"};
    /**
     * A second begin of a section before its end replaces the start time.
     */
    private static final long[] started = new long[SECTIONS.length];
    private static int loops = 0;
    private static int reads = 0;

    private static void begin(int section) {
        started[section] = System.nanoTime();
    }

    private static void end(int section) {
        // Checked here as well, so the message is not built when debug mode is off.
        if (AudioConfig.debugMode) {
            Logger.debug("Profiler", SECTIONS[section] + " "
                    + (System.nanoTime() - started[section]) / 1000 + "us");
        }
    }

    public static void start() {
        begin(0);
    }

    public static void stop() {
        end(0);
    }

    public static void enterScan() {
        begin(1);
    }

    public static void exitScan() {
        end(1);
    }

    public static void beginShift() {
        begin(2);
    }

    public static void endShift() {
        end(2);
    }

    public static void markWriteStart() {
        begin(3);
    }

    public static void markWriteEnd() {
        end(3);
    }

    public static void markSendEnd() {
        begin(4);
    }

    /**
     * Clears both counters for the next reply wait; it does not end the reply timing.
     */
    public static void markWaitEnd() {
        loops = 0;
        reads = 0;
    }

    public static void markLoop() {
        loops++;
    }

    public static void markReceive() {
        reads++;
    }

    public static void markTimeout() {
        end(4);
    }

    public static void markTimeoutEnd() {
        Logger.debug("Profiler", "reply after " + loops + " passes, " + reads + " reads");
    }
}
