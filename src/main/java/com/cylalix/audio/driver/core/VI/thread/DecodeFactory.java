/*
 * Picks the symbol decoder thread from the sample rate and mode by working out samples per feature
 * with integer division. Mode 0 divides by 3675 and mode 3 by 14700; any other mode yields null. A
 * quotient of 3, 6 or 12 selects the 14700, 22050 or 3675 decoder, and any other quotient yields
 * null. For example, mode 0 at 44100 gives 12 and the 3675 decoder, while mode 3 at 44100 gives 3.
 */
package com.cylalix.audio.driver.core.VI.thread;

import com.cylalix.audio.driver.core.VI.common.Logger;

import java.util.LinkedList;

class DecodeFactory
{
    /**
     * 
     * 根据采样率和模式创建解码线程
     * 
     * @param sample 采样率
     * @param mode 模式
     * @param q 队列
     * @param dm 解码管理
     * @return 解码线程, 不支持时为 null
     */
    public static SyncDecodeThread create(int sample, int mode, LinkedList q, DecodeManager dm)
    {
        SyncDecodeThread sdt = null;
        int ft = -1;
        int sampleperFeature = 0;
        // 每个特征的采样点数
        switch (mode)
        {
            case 0:
                // Truncation matters: mode 0 at 48000 gives 13 and no decoder, while mode 3 at
                // 48000 still gives 3.
                sampleperFeature = sample / 3675;
                break;
            case 3:
                sampleperFeature = sample / 14700;
                break;
            default:
                return null;
        }
        switch (sampleperFeature)
        {
            case 3:
                ft = 14700;
                break;
            case 6:
                ft = 22050;
                break;
            case 12:
                ft = 3675;
                break;
            default:
                break;
        }

        switch (ft)
        {
            case 14700:
                Logger.debug("DecodeFactory", "create D14700 thread!");
                sdt = new Decode14700Thread(q, dm);
                break;
            case 22050:
                Logger.debug("DecodeFactory", "create D22050 thread!");
                sdt = new Decode22050Thread(q, dm);
                break;
            case 3675:
                Logger.debug("DecodeFactory", "create D3675 thread!");
                sdt = new Decode3675Thread(q, dm);
                break;
            default:
                break;
        }

        // Callers must handle null. DecodeManager checks it before starting the thread.
        return sdt;
    }
}
