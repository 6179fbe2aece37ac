/*
 * Picks the decoder thread subclass for a sample rate and mode by turning the pair into samples
 * per symbol. Callers in DecodeManager get an unstarted thread, or null when the pair is
 * unsupported.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.engine.util.AudioLogger;

import java.util.LinkedList;

class DecodeFactory {
    /**
     * 按采样率和波特率模式创建解码线程，不支持的组合返回null
     *
     * @param sampleRate 采样率
     * @param freqHz     波特率模式 (0 或 3)
     * @return FrameFindThread
     */
    public static FrameFindThread create(int sampleRate, int freqHz,
                                         LinkedList pcmQueue, DecodeManager manager) {

        FrameFindThread thread = null;

        int samplesPerSymbol = 0;
        // Uses integer division: mode 3 divides by 14700 and mode 0 by 3675. So 48000 Hz in mode 3
        // gives 3, while 48000 Hz in mode 0 gives 13 and falls to the null default.
        switch (freqHz) {
            case 3: {
                samplesPerSymbol = sampleRate / 14700;
                break;
            }

            case 0: {
                samplesPerSymbol = sampleRate / 3675;
                break;
            }

            default:
                return null;
        }

        switch (samplesPerSymbol) {
            case 12: {//3675
                AudioLogger.debug("DecodeFactory", "create D3675 thread!");
                thread = new Decoder3675(pcmQueue, manager);
                break;
            }

            case 3: {//14700
                AudioLogger.debug("DecodeFactory", "create D14700 thread!");
                thread = new Decoder14700(pcmQueue, manager);
                break;
            }

            case 6: { //22050
                AudioLogger.debug("DecodeFactory", "create D22050 thread!");
                thread = new Decoder22050(pcmQueue, manager);
                break;
            }
            // Counts 9 and 5 are accepted but create no thread, so the method still returns null
            // for them.
            case 9:
            case 5: {
                break;
            }
            default:
                return null;
        }

        return thread;

    }
}
