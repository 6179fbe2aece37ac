/*
 * Exposes a static control surface over one shared DecodeSession that sends a command as audio and
 * returns the decoded reply. An initSDK overload must run first: it stores baudrate and sample
 * rate, creates the session and keeps its init result in state, and transCommand proceeds only
 * while state is 1. uninitAudio and initAudio stop and restart the audio devices through
 * AudioUtils, moving state between -4 and 1. changeBaudrate and changeSampleRate reconfigure the
 * live session, and the remaining setters write straight into shared static AudioConfig,
 * FrameConfig or BufferUtil fields.
 */
package com.cylalix.audio.driver.core.D;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.decoder.rate.DecodeSession;
import com.cylalix.audio.driver.core.decoder.rate.FrameConfig;
import com.cylalix.audio.driver.core.D.source.AudioSource;
import com.cylalix.audio.driver.core.decoder.util.AudioConfig;
import com.cylalix.audio.driver.core.decoder.util.BufferUtil;
import com.cylalix.audio.driver.core.decoder.util.Logger;
import com.cylalix.audio.driver.core.D.reflect.FileUtilsReflector;

public class DovilaApi {
    private static final String TAG = "DovilaApi";

    /**
     * Only 0 and 3 select a frame-size formula; any other value leaves frame sizes untouched in
     * setPreLength and setEndLength.
     */
    private static int baudrate;
    private static int sampleRate = 44100;
    /**
     * Starts at -9 before any init and becomes -4 after uninitAudio or a failed sample-rate
     * change; other values come from DecodeSession.init. transCommand returns it unchanged
     * whenever it is not 1.
     */
    private static int state = -9;
    private static boolean initialized = false;
    private static boolean initStarted = false;
    private static DecodeSession transceiver;

    public static int getMinAvailableAmplitude() {
        return AudioConfig.minAvailableAmplitude;
    }

    /**
     * Recomputes preFrameSize and endFrameSize from the stored lengths under the static baudrate,
     * so DovilaApi.baudrate must be assigned first; the parameter is only logged.
     */
    private static void applyBaudrate(int baudrate) {
        Logger.debug(TAG, " call setEncodePreLength(" + baudrate + ") ");
        DovilaApi.setPreLength(FrameConfig.preLength);
        DovilaApi.setEndLength(FrameConfig.endLength);
    }

    // Derives the frame lengths of both baudrate modes from the given preamble length.
    private static void configureFrameLength(int preLength, int baudrate) {
        // For preLength 100, mode 0 gives 184 - 50 + 18 = 152 and mode 3 becomes 152 * 14700 /
        // 3675 = 608, exactly four times larger. Mode 3 gives 735 - 50 + 73 = 758, and mode 0
        // becomes 758 * 3675 / 14700 = 189 after truncation. Other baudrates change nothing.
        if (baudrate == 0) {
            FrameConfig.frameLenMode0 = (184 - (preLength / 2)) + 18;
            FrameConfig.frameLenMode3 = ((FrameConfig.frameLenMode0 * 14700) / 3675);
            FrameConfig.preFrameSize = FrameConfig.frameLenMode0;
            FrameConfig.endFrameSize = 184;
            return;
        }

        if (baudrate == 3) {
            FrameConfig.frameLenMode3 = (735 - (preLength / 2)) + 73;
            FrameConfig.frameLenMode0 = ((FrameConfig.frameLenMode3 * 3675) / 14700);
            FrameConfig.preFrameSize = FrameConfig.frameLenMode3;
            FrameConfig.endFrameSize = 735;
        }
    }

    public static void setDelayTime(long delayTime) {
        AudioConfig.delayTime = delayTime;
    }

    public static void setAbsMode(boolean absMode) {
        AudioConfig.absMode = absMode;
    }

    private static boolean isReady() {
        return state == 1;
    }

    /**
     * (22050, 0) passes, while (22050, 3) fails because baudrate 3 needs 44100.
     */
    private static boolean isValidConfig(int sampleRate, int baudrate) {
        if (baudrate != 3 && baudrate != 0) {
            return false;
        }

        if (sampleRate != 44100 && sampleRate != 22050 && sampleRate != 11025) {
            return false;
        }

        if (sampleRate != 44100 && baudrate == 3) {
            return false;
        }
        return true;
    }

    /**
     * Returns false without touching the stored baudrate when no session exists or the session
     * rejects the pair; state is left as it was.
     */
    public static synchronized boolean changeBaudrate(int baudrate) {
        Logger.debug(TAG, " call changeBaudrate(" + baudrate + ")");
        if (transceiver != null) {
            if (transceiver.acceptBaudrate(baudrate, sampleRate)) {
                DovilaApi.baudrate = baudrate;
                applyBaudrate(DovilaApi.baudrate);
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * uninitAudio runs first, so an initialized SDK drops to state -4 and returns to 1 only when
     * changeRate reports 1. The stored rate is replaced even if that change fails; with no session
     * it is not stored at all.
     */
    public static synchronized boolean changeSampleRate(int sampleRate) {
        Logger.debug(TAG, " call changeSampleRate(" + sampleRate + ")");
        uninitAudio();
        if (transceiver != null) {
            DovilaApi.sampleRate = sampleRate;
            if (transceiver.changeRate(baudrate, sampleRate) == 1) {
                state = 1;
                return true;
            } else {
                state = -4;
                return false;
            }
        }

        return false;
    }

    /**
     * Leaves fileSaveMode unchanged when neither save flag is set, while dumpPath is always
     * replaced; isMc is only logged.
     */
    public static void debugFile(boolean debugModel, boolean saveRecord,
                                 boolean savePlayer, boolean isMc, String dumpPath) {
        Logger.debug(TAG,
                " call debugModel(" + debugModel + "," + saveRecord + "," + savePlayer + "," + isMc + "," + dumpPath
                        + ") ");
        AudioConfig.debugMode = debugModel;
        if (saveRecord && savePlayer) {
            AudioConfig.fileSaveMode = AudioConfig.modeBoth;
        } else if (saveRecord) {
            AudioConfig.fileSaveMode = AudioConfig.modeFirst;
        } else if (savePlayer) {
            AudioConfig.fileSaveMode = AudioConfig.modeSecond;
        }
        BufferUtil.dumpPath = dumpPath;
    }

    public static void debugModel(boolean isdebug) {
        AudioConfig.debugMode = isdebug;
    }

    /**
     * With neither save flag set, fileSaveMode keeps its previous value.
     */
    public static void debugModel(boolean isdebug, boolean saveRecord, boolean savePlayer) {
        Logger.debug(TAG, " call debugModel(" + isdebug + "," + saveRecord + "," + savePlayer + ") ");
        AudioConfig.debugMode = isdebug;
        if (saveRecord && savePlayer) {
            AudioConfig.fileSaveMode = AudioConfig.modeBoth;
        } else if (saveRecord) {
            AudioConfig.fileSaveMode = AudioConfig.modeFirst;
        } else if (savePlayer) {
            AudioConfig.fileSaveMode = AudioConfig.modeSecond;
        } else {
            return;
        }
    }

    /**
     * Sends a one-byte zero command while AudioSource reads the opened file in mode 1, then
     * restores mode 0. The prefix flag is cleared for the call and set again only if it was set
     * before. The SDK must already be ready, since transCommand's result codes pass through.
     */
    public static int decodeFromFile(String filePath, byte[] recvBuff) {
        byte[] data = {0};
        boolean prefix = false;
        if (AudioConfig.cmdPrefix) {
            AudioConfig.cmdPrefix = false;
            prefix = true;
        }

        AudioSource.openFile(filePath);
        AudioSource.setSourceMode(1);
        int ret = transCommand(data, 1, recvBuff);
        if (prefix) {
            AudioConfig.cmdPrefix = true;
        }

        AudioSource.setSourceMode(0);
        return ret;
    }

    public static void fixWave(boolean debugModel) {
        Logger.debug(TAG, " call fixWave(" + debugModel + ") ");
        AudioConfig.fixWave = debugModel;
    }

    public static String getSdkVersion() {
        return "V3.00.00.R3430";
    }

    /**
     * Acts only after a successful init, and sets state to 1 whatever startAudio returns.
     */
    public static void initAudio() {
        Logger.debug(TAG, " call initAudio()");
        if (initialized) {
            Logger.debug(TAG, "Do initSDK!");
            AudioUtils.startAudio();
            state = 1;
        }
    }

    /**
     * Uses the stored sample rate, 44100 unless changed earlier. A failed init leaves initialized
     * false, so a later call retries with the same session.
     */
    public static void initSDK(int baudrate) {
        Logger.debug(TAG, " call initSDK(" + baudrate + ") ");
        if (!initialized) {
            DovilaApi.baudrate = baudrate;
            applyBaudrate(DovilaApi.baudrate);
            if (transceiver == null) {
                transceiver = new DecodeSession(sampleRate);
            }
            state = transceiver.init(baudrate, sampleRate);
            if (state == 1) {
                initialized = true;
            }
            Logger.debug(TAG, "init:" + initialized);
        } else {
            if (DovilaApi.baudrate != baudrate) {
                changeBaudrate(baudrate);
            }
        }
    }

    /**
     * Sleeps 100 ms first. Once initialized, it applies a differing baudrate and then a differing
     * sample rate, and the latter goes through uninitAudio.
     */
    public static void initSDK(int baudrate, int sampleRate) {
        Logger.debug(TAG, " call initSDK(" + baudrate + "," + sampleRate + ") ");
        try {
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        if (!initialized) {
            DovilaApi.baudrate = baudrate;
            applyBaudrate(DovilaApi.baudrate);
            DovilaApi.sampleRate = sampleRate;
            if (transceiver == null) {
                transceiver = new DecodeSession(DovilaApi.sampleRate);
            }
            state = transceiver.init(baudrate, sampleRate);
            if (state == 1) {
                initialized = true;
            }
            Logger.debug(TAG, "init:" + initialized);
        } else {
            if (DovilaApi.baudrate != baudrate) {
                changeBaudrate(baudrate);
            }
            if (DovilaApi.sampleRate != sampleRate) {
                changeSampleRate(sampleRate);
            }
        }
    }

    /**
     * Sizes frames from preLength through configureFrameLength. initStarted is set before init and
     * never cleared, so if the first attempt misses state 1, later calls of this overload return
     * at once.
     */
    public static void initSDK(int sampleRate, int preLength, int baudrate) {
        Logger.debug(TAG, " call initSDK(" + sampleRate + "," + preLength + ", " + baudrate + ") ");
        if (!initialized) {
            if (initStarted) {
                return;
            }
            initStarted = true;
            DovilaApi.baudrate = baudrate;
            DovilaApi.sampleRate = sampleRate;
            if (transceiver == null) {
                transceiver = new DecodeSession(DovilaApi.sampleRate);
            }
            configureFrameLength(preLength, baudrate);
            state = transceiver.init(baudrate, sampleRate);
            if (state == 1) {
                initialized = true;
            }
            Logger.debug(TAG, "init:" + initialized);
        } else {
            if (DovilaApi.baudrate != baudrate) {
                changeBaudrate(baudrate);
            }
        }
    }

    public static void registerFileUtils(Class fileUtilsClass) {
        Logger.debug(TAG, " call registerFileUtils(" + fileUtilsClass + ")");
        FileUtilsReflector.register(fileUtilsClass);
    }

    public static void setAbsZero(boolean useAbsZero) {
        Logger.debug(TAG, " call setAbsZero(" + useAbsZero + ") ");
        AudioConfig.absZero = useAbsZero;
    }

    public static void setCmdPrefix(boolean cmdPrefix) {
        Logger.debug(TAG, " call setCmdPrefix(" + cmdPrefix + ") ");
        AudioConfig.cmdPrefix = cmdPrefix;
    }

    /**
     * With baudrate 3 and endLength 50, endFrameSize becomes 50 * 735 / 100 = 367.
     */
    public static void setEndLength(int endLength) {
        Logger.debug(TAG, " call setEndLength(" + endLength + ") ");
        FrameConfig.endLength = endLength;
        switch (baudrate) {
            case 3:
                FrameConfig.endFrameSize = (FrameConfig.endLength * 735) / 100;
                break;
            case 0:
                FrameConfig.endFrameSize = (FrameConfig.endLength * 184) / 100;
                break;
            default:
                break;
        }
    }

    public static void setFileSaveMode(int fileSaveMode) {
        Logger.debug(TAG, " call setFileSaveMode(" + fileSaveMode + ")");
        AudioConfig.fileSaveMode = fileSaveMode;
    }

    public static void setInitBufferArgs(int initBufferArgs) {
        Logger.debug(TAG, " call setInitBufferArgs(" + initBufferArgs + ") ");
        AudioConfig.initBufferArgs = initBufferArgs;
    }

    public static void setInitTrackBufferArgs(int initTrackBufferArgs) {
        Logger.debug(TAG, " call setInitTrackBufferArgs(" + initTrackBufferArgs + ") ");
        AudioConfig.initTrackBufferArgs = initTrackBufferArgs;
    }

    /**
     * The int is narrowed to short, so 40000 stores a maximum of -25536 and a minimum of 25536.
     */
    public static void setMaxAmplitude(int maxAmplitude) {
        Logger.debug(TAG, " call setMaxAmplitude(" + maxAmplitude + ") ");
        FrameConfig.setMaxValue((short) maxAmplitude);
        FrameConfig.setMinValue((short) (-maxAmplitude));
    }

    public static void setMinAvailableAmplitude(int minAvailableAmplitude) {
        Logger.debug(TAG, " call setMinAvailableAmplitude(" + minAvailableAmplitude + ") ");
        AudioConfig.minAvailableAmplitude = minAvailableAmplitude;
    }

    public static void setPlayDelay(int playDelay) {
        AudioConfig.playDelay = playDelay;
    }

    /**
     * With baudrate 0 and preLength 100, preFrameSize becomes 184.
     */
    public static void setPreLength(int preLength) {
        Logger.debug(TAG, " call setPreLength(" + preLength + ") ");
        FrameConfig.preLength = preLength;
        switch (baudrate) {
            case 3:
                FrameConfig.preFrameSize = (FrameConfig.preLength * 735) / 100;
                break;
            case 0:
                FrameConfig.preFrameSize = (FrameConfig.preLength * 184) / 100;
                break;
            default:
                break;
        }
    }

    public static void setTimeOut(int timeOut) {
        Logger.debug(TAG, " call setTimeOut(" + timeOut + ")");
        AudioConfig.timeOut = timeOut;
    }

    public static int transCommand(byte[] sndBuff, int sndLen, byte[] recvBuff) {
        Logger.debug(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        return transCommand(sndBuff, sndLen, recvBuff, 0, 3000L);
    }

    public static int transCommand(byte sndBuff[], int sndLen, byte[] recvBuff,
                                   int recvBaudrate) {
        return transCommand(sndBuff, sndLen, recvBuff, recvBaudrate, 3000L);
    }

    /**
     * Returns -5 when the sample rate does not suit recvBaudrate; recvBaudrate 3 at 22050 Hz is
     * refused, although the exchange runs at the stored baudrate.
     */
    private synchronized static int transCommand(byte[] sndBuff, int sndLen, byte[] recvBuff,
                                                 int recvBaudrate, long recvTimeOut) {
        Logger.debug(TAG, " call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
        if (!isReady()) {
            return state;
        }
        if (!isValidConfig(sampleRate, recvBaudrate)) {
            return -5;
        }
        Logger.debug(TAG, "send->" + BufferUtil.toHex(sndBuff, sndBuff.length));

        // The exchange itself runs at the configured baudrate with a fixed timeout.
        int readLen = transceiver.transceive(sndBuff, sndLen, recvBuff, baudrate, 3000);
        Logger.debug(TAG, "receive->" + BufferUtil.toHex(recvBuff, readLen));
        return readLen;
    }

    /**
     * Acts only after a successful init: it zeroes the session's retry counter and backdates
     * lastUpdateTime by timeOut. State -4 then blocks transCommand until initAudio.
     */
    public static void uninitAudio() {
        Logger.debug(TAG, " call uninitAudio()");
        if (initialized) {
            Logger.debug(TAG, "Do uninitSDK!");
            AudioUtils.stopAudio();
            transceiver.retryCount = 0;
            AudioUtils.lastUpdateTime = SystemClock.elapsedRealtime() - AudioConfig.timeOut;
            state = -4;
        }
    }
}
