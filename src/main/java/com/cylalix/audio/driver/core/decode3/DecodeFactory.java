/*
 * Chooses a bit-decoding thread by how many samples fall on one bit, or returns null when the
 * sample rate and divisor fit no decoder.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.V.util.Logger;

import java.util.LinkedList;

class DecodeFactory {
    DecodeFactory() {
    }

    public static SyncFindThread create(int sampleRate, int baudrateDivide,
            LinkedList<short[]> sampleHolder,
            DecodeManager mng) {
        // samples per bit
        int sspb;
        // Integer division: 44100 with divisor 0 gives 12 (Decoder3675), 44100 with divisor 3
        // gives 3 (Decoder14700), 22050 with divisor 0 gives 6 (Decoder22050), while 48000 with
        // divisor 0 gives 13 and returns null.
        switch (baudrateDivide) {
            case 0:
                sspb = sampleRate / 3675;
                break;
            case 3:
                sspb = sampleRate / 14700;
                break;
            default:
                return null;
        }
        switch (sspb) {
            case 3:
                Logger.debug("DecodeFactory", "create D14700 thread!");
                return new Decoder14700(sampleHolder, mng);
            case 6:
                Logger.debug("DecodeFactory", "create D22050 thread!");
                return new Decoder22050(sampleHolder, mng);
            case 12:
                Logger.debug("DecodeFactory", "create D3675 thread!");
                return new Decoder3675(sampleHolder, mng);
            default:
                return null;
        }
    }
}
