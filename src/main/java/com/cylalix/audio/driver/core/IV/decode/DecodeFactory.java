/*
 * Picks the frame decoder thread from the sample count per symbol, found by integer-dividing the
 * sample rate by the symbol rate that the baudrate code selects.
 */
package com.cylalix.audio.driver.core.IV.decode;

import com.cylalix.audio.driver.core.IV.util.Logger;

import java.util.LinkedList;

/**
 * DecodeFactory
 */
class DecodeFactory {
    public static FrameFindThread create(int samplerates, int baudrates,
                                         LinkedList frames,
                                         DecodeManager manager) {
        int mode;
        // baudrates is a code: 0 selects 3675, 3 selects 14700
        switch (baudrates) {
            case 0:
                // With 44100 Hz, code 0 gives 44100 / 3675 = 12 and Decoder3675; code 3 gives
                // 44100 / 14700 = 3 and Decoder14700.
                mode = samplerates / 3675;
                break;
            case 3:
                mode = samplerates / 14700;
                break;
            default:
                return null;
        }
        // Truncating division matters here: 48000 / 3675 = 13, which has no case, so null is
        // returned. Ratios 5 and 9 also give null.
        switch (mode) {
            case 12:
                Logger.info("DecodeFactory", "create D3675 thread!");
                return new Decoder3675(frames, manager);
            case 3:
                Logger.info("DecodeFactory", "create D14700 thread!");
                return new Decoder14700(frames, manager);
            case 5:
                break;
            // Reached by code 0 at 22050 Hz (22050 / 3675 = 6).
            case 6:
                Logger.info("DecodeFactory", "create D22050 thread!");
                return new Decoder22050(frames, manager);
            case 9:
                break;
        }
        return null;
    }
}
