/*
 * Static facade that owns one DecodeManager channel and the driver's global settings, and forwards
 * commands to that channel. One of the initSDK overloads must succeed before transCommand sends
 * anything; success means state is 1 and initialized is true. Until then transCommand returns the
 * state code itself: -9 before any start, or whatever channel.start returned. uninitAudio and
 * initAudio pause and resume around the channel by switching state between -4 and 1. Most setters
 * only write shared fields in AudioConfig or Codec, and the encode lengths are kept as percentages
 * that are turned into sample counts through the stored baudrate.
 */
package com.cylalix.audio.driver.core.VI;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.thread.Codec;
import com.cylalix.audio.driver.core.VI.thread.DecodeManager;
import com.cylalix.audio.driver.core.VI.input.AudioInputSource;
import com.cylalix.audio.driver.core.VI.util.AudioConfig;
import com.cylalix.audio.driver.core.VI.util.Logger;
import com.cylalix.audio.driver.core.VI.util.BufferUtils;
import com.cylalix.audio.driver.core.VI.reflect.FileUtilsBridge;

public class DovilaApi {
    private static int sampleRate = 44100;
    /**
     * Status code that transCommand returns whenever it is not 1. It is -9 until a start is tried,
     * then the channel.start result, and -4 after uninitAudio.
     */
    private static int state = -9;
    private static final String TAG="DovilaApi";
    /**
     * Set only after channel.start returns 1, so a failed start lets a later initSDK call try
     * again.
     */
    private static boolean initialized = false;
    private static boolean initStarted = false;
    private static int baudrate = 0;
    /**
     * Created lazily by the first initSDK call with the sample rate current at that moment, and
     * reused afterwards.
     */
    private static DecodeManager channel;

    /**
     * Passes baudrate 0, which is what isValidConfig checks; the send itself uses the stored
     * baudrate field.
     */
    public static int transCommand(byte[] cmd, int cmdLen, byte[] resBuf) {
        Logger.info(TAG," call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        return transCommand(cmd, cmdLen, resBuf, 0);
    }

    public static String getSdkVersion() {
        return "V3.00.00.R3430";
    }

    /**
     * Returns false without touching stored state when there is no channel yet or the channel
     * rejects the rate. Only on success are baudrate and the encode lengths updated, in that
     * order, because applyEncodeLength reads the stored field.
     */
    public static synchronized boolean changeBaudrate(int newBaudrate) {
        Logger.info(TAG," call changeBaudrate("+newBaudrate+")");
        if (channel == null) {
            return false;
        }
        boolean res = channel.changeBaudrate(newBaudrate, sampleRate);
        if (res) {
            baudrate = newBaudrate;
            applyEncodeLength(newBaudrate);

        } else {
            return false;
        }
        return true;
    }

    /**
     * The argument is only logged. The sizes are recomputed from the percentages already in
     * Codec.preLength and Codec.endLength and from the stored baudrate, so that field must be set
     * before this is called.
     */
    private static void applyEncodeLength(int newBaudrate) {
        Logger.info(TAG," call setEncodePreLength("+newBaudrate+") ");
        DovilaApi.setPreLength(Codec.preLength);
        DovilaApi.setEndLength(Codec.endLength);
    }

    public static int transCommand(byte[] cmd, int cmdLen, byte[] resBuf, int baudrate) {
        return transCommand(cmd, cmdLen, resBuf, baudrate, 3000);
    }

    private static boolean isReady() {
        return state == 1;
    }

    /**
     * Only baudrates 0 and 3 and sample rates 44100, 22050 and 11025 pass, and baudrate 3 also
     * needs 44100. For example, (22050, 3) fails the third check and (11025, 0) passes.
     */
    private static boolean isValidConfig(int sampleRate, int baudrate) {
        if (baudrate != 0 && baudrate != 3) return false;
        if (sampleRate != 44100 && sampleRate != 22050 && sampleRate != 11025) return false;
        if (sampleRate != 44100 && baudrate == 3) return false;
        return true;
    }

    /**
     * Every send in this class ends here. The method is synchronized on the class together with
     * changeBaudrate and changeSampleRate, so a send cannot overlap a rate change. It returns the
     * channel's result, or the current state or -5 when nothing is sent.
     */
    private static synchronized int transCommand(byte[] cmd, int cmdLen, byte[] resBuf, int baudrate, long timeout) {
        Logger.info(TAG," call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
        if (!isReady()) {
            return state;
        }
        if (!isValidConfig(sampleRate, baudrate)) {
            return -5;
        }
        // Logs all of cmd rather than only the first cmdLen bytes.
        Logger.info(TAG,"send->"+BufferUtils.toHexString(cmd,cmd.length));
        int res = channel.sendCommand(cmd, cmdLen, resBuf, DovilaApi.baudrate, 3000);
        Logger.info(TAG,"receive->"+BufferUtils.toHexString(resBuf,res));
        return res;
    }

    public static void setPlayDelay(int time) {
        AudioConfig.playDelay=time;
    }

    /**
     * Sends a one-byte dummy command while the input source reads from the given file instead of
     * live audio, with the command prefix off for that one exchange. The prefix is restored only
     * if it was on, and the source goes back to mode 0 afterwards, so later calls are unaffected.
     * Returns transCommand's result, including its negative state codes.
     */
    public static int decodeFromFile(String file, byte[] dataBuffer) {
        byte[] sendBuffer = new byte[1];
        // 从文件解码时暂时关闭命令前缀
        boolean oldPrefix = AudioConfig.cmdPrefix;
        if(AudioConfig.cmdPrefix){
            AudioConfig.cmdPrefix=false;
            oldPrefix=true;
        }
        AudioInputSource.setFilePath(file);
        AudioInputSource.setSourceMode(1);
        int ret = DovilaApi.transCommand(sendBuffer, sendBuffer.length, dataBuffer);
        if(oldPrefix){
            AudioConfig.cmdPrefix=true;
        }
        AudioInputSource.setSourceMode(0);
        return ret;
    }

    public static void debugModel(boolean debugMode, boolean saveFirst, boolean saveSecond) {
        Logger.info(TAG," call debugModel("+debugMode+","+saveFirst+","+saveSecond+") ");
        AudioConfig.debugMode = debugMode;
        // Both flags together select the combined mode. When neither is set the method returns and
        // keeps the previous fileSaveMode.
        if (saveFirst && saveSecond) {
            AudioConfig.fileSaveMode = AudioConfig.saveModeBoth;
        } else if (saveFirst) {
            AudioConfig.fileSaveMode = AudioConfig.saveModeFirst;
        } else if (saveSecond) {
            AudioConfig.fileSaveMode = AudioConfig.saveModeSecond;
        } else {
            return;
        }
    }

    public static void debugFile(boolean debugMode, boolean saveFirst, boolean saveSecond, boolean scanInterval, String debugPath) {
        Logger.info(TAG," call debugModel("+debugMode+","+saveFirst+","+saveSecond+","+scanInterval+","+debugPath+") ");
        AudioConfig.debugMode = debugMode;
        // As in debugModel, the save mode is left as it was when both flags are false; the debug
        // path is stored in either case.
        if (saveFirst && saveSecond) {
            AudioConfig.fileSaveMode = AudioConfig.saveModeBoth;
        } else if (saveFirst) {
            AudioConfig.fileSaveMode = AudioConfig.saveModeFirst;
        } else if (saveSecond) {
            AudioConfig.fileSaveMode = AudioConfig.saveModeSecond;
        }
        BufferUtils.debugFilePath = debugPath;
    }

    /**
     * Once initialized, this only switches baudrate when it differs, and the sample rate stays as
     * it is. Before that, the baudrate is stored and the encode lengths are reapplied before the
     * channel starts, so the channel sees sizes for the new rate.
     */
    public static void initSDK(int baudrate) {
        Logger.info(TAG," call initSDK("+baudrate+") ");
        if (initialized) {
            if (DovilaApi.baudrate != baudrate) {
                changeBaudrate(baudrate);
            }
        } else {
            DovilaApi.baudrate = baudrate;
            applyEncodeLength(baudrate);
            if (channel == null) {
                channel = new DecodeManager(sampleRate);
            }
            DovilaApi.state = channel.start(baudrate, sampleRate);
            if(state==1){
                initialized = true;
            }
            Logger.info(TAG,"init:"+initialized);
        }
    }

    public static void initSDK(int baudrate, int sampleRate) {
        Logger.info(TAG," call initSDK("+baudrate+","+sampleRate+") ");
        // Waits 100 ms before doing anything; an interrupt is printed and ignored, and
        // initialization continues.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (initialized) {
            if (DovilaApi.baudrate != baudrate) {
                changeBaudrate(baudrate);
            }
            // changeSampleRate calls uninitAudio first, so on an initialized SDK the audio is
            // paused. State returns to 1 only if the channel accepts the new rate.
            if (DovilaApi.sampleRate != sampleRate) {
                changeSampleRate(sampleRate);
            }
        } else {
            DovilaApi.baudrate = baudrate;
            applyEncodeLength(baudrate);
            DovilaApi.sampleRate = sampleRate;
            if (channel == null) {
                channel = new DecodeManager(DovilaApi.sampleRate);
            }
            DovilaApi.state = channel.start(baudrate, sampleRate);
            if(state==1){
                initialized = true;
            }
            Logger.info(TAG,"init:"+initialized);
        }
    }

    /**
     * Does nothing before a successful initSDK; afterwards it resumes audio and marks the SDK
     * ready, undoing uninitAudio.
     */
    public static void initAudio() {
        Logger.info(TAG," call initAudio()");

        if (initialized) {
            Logger.info(TAG,"Do initSDK!");
            AudioUtils.resumeAudio();
            DovilaApi.state = 1;
        }
    }

    public static void uninitAudio() {
        Logger.info(TAG," call uninitAudio()");
        if (initialized) {
            Logger.info(TAG,"Do uninitSDK!");

            AudioUtils.pauseAudio();
            channel.retryCount = 0;
            // Backdates the last frame time by the configured timeout, so right after this call
            // the time since the last frame already equals timeOut.
            AudioUtils.lastFrameTime = SystemClock.elapsedRealtime() - AudioConfig.timeOut;
            // With state -4, transCommand returns -4 until initAudio or a successful
            // changeSampleRate sets state back to 1.
            DovilaApi.state = -4;
        }
    }


    /**
     * Takes the sample rate first and the baudrate last, unlike the other overloads. It sizes
     * frames from codecMode through configureFrame instead of applying the stored percentages.
     */
    public static void initSDK(int sampleRate, int codecMode, int baudrate) {
        Logger.info(TAG," call initSDK("+sampleRate+","+codecMode+", "+baudrate+") ");
        if (!initialized) {
            // Only the first call made before initialization gets past this guard. initStarted is
            // not cleared anywhere in this class, so later calls return even if that first start
            // did not yield state 1.
            if (!initStarted) {
                initStarted = true;
            } else {
                return;
            }
        }
        else {
            if (DovilaApi.baudrate != baudrate) {
                changeBaudrate(baudrate);
            }
            return;
        }
        DovilaApi.sampleRate = sampleRate;
        DovilaApi.baudrate = baudrate;
        if (channel == null) {
            channel = new DecodeManager(DovilaApi.sampleRate);
        }
        DovilaApi.configureFrame(codecMode, baudrate);
        DovilaApi.state = channel.start(baudrate, sampleRate);
        if(state==1){
            initialized = true;
        }
        Logger.info(TAG,"init:"+initialized);
    }

    // 根据波特率计算帧长度以及前导/结尾长度
    private static void configureFrame(int codecMode, int baudrate) {
        // For baudrate 0 with codecMode 4, shortFrame is 184 - 2 + 18 = 200 and longFrame is 200 *
        // 14700 / 3675 = 800. Baudrates other than 0 and 3 leave every Codec field unchanged.
        if (baudrate == 0) {
            Codec.shortFrame = 184 - codecMode / 2 + 18;
            Codec.longFrame = Codec.shortFrame * 14700 / 3675;
            Codec.preSize = Codec.shortFrame;
            Codec.endSize = 184;
        } else if (baudrate == 3) {
            Codec.longFrame = 735 - codecMode / 2 + 73;
            Codec.shortFrame = Codec.longFrame * 3675 / 14700;
            Codec.preSize = Codec.longFrame;
            Codec.endSize = 735;
        } else {
            return;
        }
    }


    /**
     * The new rate is stored before the channel answers, so it stays recorded even when the change
     * fails and state is left at -4. With no channel, initialized is still false, so nothing
     * changes and false is returned.
     */
    public static synchronized boolean changeSampleRate(int newSampleRate) {
        Logger.info(TAG," call changeSampleRate("+newSampleRate+")");
        uninitAudio();
        if(channel!=null) {
            DovilaApi.sampleRate = newSampleRate;
            int res = channel.changeSampleRate(baudrate, DovilaApi.sampleRate);
            if (res == 1) {
                state=1;
                return true;
            }
            state=-4;
            return false;
        }
        return false;
    }

    public static void setFileSaveMode(int mode) {
        Logger.info(TAG," call setFileSaveMode("+mode+")");
        AudioConfig.fileSaveMode = mode;
    }

    public static void setAbsZero(boolean abszero) {
        Logger.info(TAG," call setAbsZero("+abszero+") ");
        AudioConfig.absZero = abszero;
    }

    /**
     * Both limits are cast to short, so magnitudes above 32767 wrap. For example, 40000 gives a
     * positive limit of -25536 and a negative limit of 25536.
     */
    public static void setMaxAmplitude(int amplitude) {
        Logger.info(TAG," call setMaxAmplitude("+amplitude+") ");
        Codec.setPositiveLimit((short) amplitude);
        Codec.setNegativeLimit((short) (-amplitude));
    }

    /**
     * The length is a percentage of the base frame size for the stored baudrate: 50 gives 184 * 50
     * / 100 = 92 at baudrate 0, and 36750 / 100 = 367 at baudrate 3. For any other baudrate only
     * the percentage is stored, and applyEncodeLength converts it later.
     */
    public static void setPreLength(int length) {
        Logger.info(TAG," call setPreLength("+length+") ");
        Codec.preLength = length;
        if (baudrate == 0) {
            Codec.preSize = 184 * length / 100;
        } else if (baudrate == 3) {
            Codec.preSize = 735 * length / 100;
        } else {
            return;
        }

    }

    /**
     * Same percentage rule as setPreLength, applied to the end size; for example, 100 gives 184 at
     * baudrate 0 or 735 at baudrate 3.
     */
    public static void setEndLength(int length) {
        Logger.info(TAG," call setEndLength("+length+") ");
        Codec.endLength = length;
        if (baudrate == 0) {
            Codec.endSize = 184 * length / 100;
        } else if (baudrate == 3) {
            Codec.endSize = 735 * length / 100;
        } else {
            return;
        }
    }

    public static void fixWave(boolean fixSize) {
        Logger.info(TAG," call fixWave("+fixSize+") ");
        AudioConfig.fixWave = fixSize;
    }

    public static void setMinAvailableAmplitude(int amplitude) {
        Logger.info(TAG," call setMinAvailableAmplitude("+amplitude+") ");
        AudioConfig.minAvailableAmplitude = amplitude;
    }

    /**
     * Unlike the three-argument form, this leaves fileSaveMode untouched and logs nothing.
     */
    public static void debugModel(boolean debugMode) {
        AudioConfig.debugMode = debugMode;
    }

    public static void setTimeOut(int timeOut) {
        Logger.info(TAG," call setTimeOut("+timeOut+")");
        AudioConfig.timeOut = timeOut;
    }

    public static void setCmdPrefix(boolean enable) {
        Logger.info(TAG," call setCmdPrefix("+enable+") ");
        AudioConfig.cmdPrefix = enable;
    }

    public static void setInitBufferArgs(int initBufferArgs) {
        Logger.info(TAG," call setInitBufferArgs("+initBufferArgs+") ");
        AudioConfig.initBufferArgs = initBufferArgs;
    }

    public static void setInitTrackBufferArgs(int initTrackBufferArgs) {
        Logger.info(TAG," call setInitTrackBufferArgs("+initTrackBufferArgs+") ");
        AudioConfig.initTrackBufferArgs = initTrackBufferArgs;
    }

    public static void registerFileUtils(Class fileUtilsClazz) {
        Logger.info(TAG," call registerFileUtils("+fileUtilsClazz+")");
        FileUtilsBridge.registerFileUtils(fileUtilsClazz);
    }

}
