package com.cylalix.audio.driver.core.decoder.util;

/**
 * Keeps the last run measurements of the decoder, dumped when a frame ends or fails.
 */
public class DebugLog {
    /**
     * A ring of 16 entries in which the newest overwrites the oldest.
     */
    private static final String[] records = new String[16];
    private static int next = 0;

    public static synchronized void record(String entry) {
        records[next++ % records.length] = entry;
    }

    public static synchronized String dump() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < records.length; i++) {
            // Reading starts at next, the oldest slot, so entries come out oldest first. Slots
            // never filled are skipped.
            String entry = records[(next + i) % records.length];
            if (entry != null) {
                sb.append(entry).append(' ');
            }
        }
        return sb.toString();
    }
}
