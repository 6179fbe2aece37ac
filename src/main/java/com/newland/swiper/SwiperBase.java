/*
 * Defines the reader API around a single process-wide instance. getInstance creates the headset
 * controller once and hands the same object back afterwards. release resets it and drops the
 * instance, so the next getInstance builds a new one. The controller's onError maps every reported
 * error onto these three codes.
 */
package com.newland.swiper;

import android.content.Context;

import com.swiper.audio.api.AudioPortListener;
import com.swiper.audio.api.AudioPortStatus;

public abstract class SwiperBase {

    public static final String SDK_VERSION = "ME11_20141031";

    public final static int ERROR_UNKNOWN = -1;
    public final static int ERROR_TIMEOUT = -2;
    public final static int ERROR_KEY_NOT_SET = -3;

    private static SwiperBase instance = null;

    /**
     * A later call with a listener not equal to the current one resets the instance and swaps in
     * the new listener; the context argument is used only on first creation.
     */
    protected static SwiperBase getInstance(Context context, AudioPortListener listener) { //这里去实例化一个外接读卡器对象
        if (instance == null)
            synchronized (SwiperBase.class) {
                if (instance == null) {
                    instance = new HeadsetSwiperController(context, listener);
                }
            }
        else if (!instance.getListener().equals(listener)) { //判断当前的listener是不是原来的listener
            instance.reset();
            instance.setListener(listener);
        }
        return instance;
    }

    protected void setListener(AudioPortListener l) {
        //to be overridden
    }

    protected AudioPortListener getListener() {
        //to be overridden
        return null;
    }

    public void release() {
        reset();
        instance = null;
    }

    public abstract boolean isHeadsetPlugged();

    public abstract void retry();

    public abstract void reset();

    public abstract AudioPortStatus getStatus();

    public abstract boolean sendData(byte[] dataWillSend);

    public abstract void setBlockSize(int blockSize);
}
