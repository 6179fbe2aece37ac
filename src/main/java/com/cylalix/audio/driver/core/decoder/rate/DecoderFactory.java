/*
 * Chooses a FrameFinder subclass from a sample rate and a rate code.
 */
package com.cylalix.audio.driver.core.decoder.rate;

import com.cylalix.audio.driver.core.decoder.util.Logger;

import java.util.LinkedList;

class DecoderFactory {

    /**
     * For br 0, sr is divided by 3675, and for br 3 by 14700, using integer division. A quotient
     * of 3, 6 or 12 picks Decoder14700, Decoder22050 or Decoder3675; other codes and quotients, 9
     * included, return null. For example, 44100 with br 0 gives 12 and Decoder3675, and with br 3
     * gives 3 and Decoder14700.
     */
    public static FrameFinder createDecoder(int sr, int br, LinkedList<short[]> pendingBuffers, DecodeSession sink) {
        FrameFinder instance = null;
        int baud = 0;

        switch (br) {
            case 0:
                baud = sr / 3675;
                break;
            case 3:
                baud = sr / 14700;
                break;
        }

        switch (baud) {
            case 3:
                Logger.debug("DecodeFactory", "create D14700 thread!");
                instance = new Decoder14700(pendingBuffers, sink);
                break;
            case 6:
                Logger.debug("DecodeFactory", "create D22050 thread!");
                instance = new Decoder22050(pendingBuffers, sink);
                break;
            case 9:
                break;
            case 12:

                Logger.debug("DecodeFactory", "create D3675 thread!");
                instance = new Decoder3675(pendingBuffers, sink);
                

                break;
        }
        return instance;
    }
}
