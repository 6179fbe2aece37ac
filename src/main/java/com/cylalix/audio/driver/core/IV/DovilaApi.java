/*
 * Acts as a static facade over one shared DecodeManager, which receives commands and reports how
 * many reply bytes it wrote. Setters copy tuning values into Config and Encoder. initSDK builds
 * the manager once, starts it, and marks the SDK initialized only when start returns 1; later
 * initSDK calls switch the baud rate or sample rate instead. initAudio and uninitAudio toggle
 * audio and the status that transCommand checks. decodeFromFile reuses transCommand with PcmSource
 * set to file mode.
 */
package com.cylalix.audio.driver.core.IV;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.IV.audio.AudioUtils;
import com.cylalix.audio.driver.core.IV.decode.DecodeManager;
import com.cylalix.audio.driver.core.IV.decode.Encoder;
import com.cylalix.audio.driver.core.IV.util.ByteUtils;
import com.cylalix.audio.driver.core.IV.util.Config;
import com.cylalix.audio.driver.core.IV.util.Logger;
import com.cylalix.audio.driver.core.IV.input.PcmSource;
import com.cylalix.audio.driver.core.IV.reflect.FileUtilsReflector;

public class DovilaApi {
    private static final String TAG = "DovilaApi";
    private static DecodeManager core;
    private static boolean initInProgress;
    private static int sampleRate = 44100;
    private static int baudRate = 0;
    /**
     * transCommand returns this when the SDK is not ready. It is -9 before any initSDK, then
     * whatever start returns, 1 after initAudio, and -4 after uninitAudio or a failed sample-rate
     * change; only 1 lets commands through.
     */
    private static int status = -9;
    private static boolean initialized = false;

    public static void debugModel(boolean debug) {
        Config.debug = debug;
    }

    public static void debugModel(boolean debug, boolean saveInput, boolean saveOutput) {
        Logger.info(TAG, " call debugModel(" + debug + "," + saveInput + "," + saveOutput + ") ");
        Config.debug = debug;
        // When neither save flag is set, fileSaveMode keeps its previous value instead of being
        // cleared.
        if (saveInput && saveOutput) {
            Config.fileSaveMode = Config.fileSaveBoth;
        } else if (saveInput) {
            Config.fileSaveMode = Config.fileSaveInput;
        } else if (saveOutput) {
            Config.fileSaveMode = Config.fileSaveOutput;
        }
    }

    /**
     * Chooses the mode the same way as debugModel and also stores a save path in ByteUtils.
     */
    public static void debugFile(boolean debug, boolean saveInput, boolean saveOutput, boolean saveEncoded, String filePath) {
        Logger.info(TAG, " call debugModel(" + debug + "," + saveInput + "," + saveOutput + "," + saveEncoded + "," + filePath + ") ");
        Config.debug = debug;
        if (saveInput && saveOutput) {
            Config.fileSaveMode = Config.fileSaveBoth;
        } else if (saveInput) {
            Config.fileSaveMode = Config.fileSaveInput;
        } else if (saveOutput) {
            Config.fileSaveMode = Config.fileSaveOutput;
        }
        ByteUtils.filePath = filePath;
    }

    public static void setFileSaveMode(int mode) {
        Logger.info(TAG, " call setFileSaveMode(" + mode + ")");
        Config.fileSaveMode = mode;
    }

    public static void setEndLength(int length) {
        Logger.info(TAG, " call setEndLength(" + length + ") ");
        Encoder.endLength = length;
        // The length is scaled by 184 for baud rate 0 and by 735 for baud rate 3, then divided by
        // 100 with truncation, so 50 gives 92 or 367. Any other baud rate leaves endLengthSamples
        // unchanged.
        if (baudRate == 0) {
            Encoder.endLengthSamples = (length * 184) / 100;
        } else if (baudRate == 3) {
            Encoder.endLengthSamples = (length * 735) / 100;
        }
    }

    public static void setPreLength(int length) {
        Logger.info(TAG, " call setPreLength(" + length + ") ");
        Encoder.preLength = length;
        // Uses the same scaling as setEndLength: a length of 10 gives 18 at baud rate 0 and 73 at
        // baud rate 3.
        if (baudRate == 0) {
            Encoder.preLengthSamples = (length * 184) / 100;
        } else if (baudRate == 3) {
            Encoder.preLengthSamples = (length * 735) / 100;
        }
    }

    public static void setPlayDelay(int delay) {
        Config.playDelay = delay;
    }

    public static void setInitBufferArgs(int initBufferArgs) {
        Logger.info(TAG, " call setInitBufferArgs(" + initBufferArgs + ") ");
        Config.initBufferArgs = initBufferArgs;
    }

    public static void setInitTrackBufferArgs(int initTrackBufferArgs) {
        Logger.info(TAG, " call setInitTrackBufferArgs(" + initTrackBufferArgs + ") ");
        Config.initTrackBufferArgs = initTrackBufferArgs;
    }

    public static void setMaxAmplitude(int maxAmplitude) {
        Logger.info(TAG, " call setMaxAmplitude(" + maxAmplitude + ") ");
        // The cast keeps only the low 16 bits, and the minimum is the negated input, so 20000
        // gives a range of -20000 to 20000.
        Encoder.setMaxAmplitude((short) maxAmplitude);
        Encoder.setMinAmplitude((short) (-maxAmplitude));
    }

    public static void setMinAvailableAmplitude(int minAvailableAmplitude) {
        Logger.info(TAG, " call setMinAvailableAmplitude(" + minAvailableAmplitude + ") ");
        Config.minAvailableAmplitude = minAvailableAmplitude;
    }

    public static void setTimeOut(int time) {
        Logger.info(TAG, " call setTimeOut(" + time + ")");
        Config.timeout = time;
    }

    public static void fixWave(boolean fixWave) {
        Logger.info(TAG, " call fixWave(" + fixWave + ") ");
        Config.fixWave = fixWave;
    }

    public static void setAbsZero(boolean absZero) {
        Logger.info(TAG, " call setAbsZero(" + absZero + ") ");
        Config.absZero = absZero;
    }

    public static void setCmdPrefix(boolean cmdPrefix) {
        Logger.info(TAG, " call setCmdPrefix(" + cmdPrefix + ") ");
        Config.cmdPrefix = cmdPrefix;
    }

    public static String getSdkVersion() {
        return "V3.00.00.R3430";
    }

    private static boolean isReady() {
        return status == 1;
    }

    public static void initAudio() {
        Logger.info(TAG, " call initAudio()");
        // Acts only after a successful initSDK; before that, status keeps the value that start
        // left.
        if (initialized) {
            Logger.info(TAG, "Do initSDK!");
            AudioUtils.startAll();
            status = 1;
        }
    }

    public static void uninitAudio() {
        Logger.info(TAG, " call uninitAudio()");
        if (initialized) {
            Logger.info(TAG, "Do uninitSDK!");
            AudioUtils.stopAll();
            // Clears the manager's retry count, backdates lastResetTime by Config.timeout, and
            // sets status to -4, so transCommand returns -4 until initAudio runs again.
            core.retriesLeft = 0;
            AudioUtils.lastResetTime = SystemClock.elapsedRealtime() - Config.timeout;
            status = -4;
        }
    }

    public static void initSDK(int baudRate2) {
        Logger.info(TAG, " call initSDK(" + baudRate2 + ") ");
        if (!initialized) {
            baudRate = baudRate2;
            // Must come after baudRate is stored, because setPreLength and setEndLength read the
            // field, not this argument.
            applyEncodeLength(baudRate2);
            if (core == null) {
                // The manager is built once, with the sample rate current at that moment; later
                // calls reuse it and pass their rates through start.
                core = new DecodeManager(sampleRate);
            }
            // Any result other than 1 leaves initialized false, so a later initSDK call tries
            // start again.
            status = core.start(baudRate, sampleRate);
            if (status == 1) {
                initialized = true;
            }
            Logger.info(TAG, "init:" + initialized);
        } else if (baudRate != baudRate2) {
            changeBaudrate(baudRate2);
        }
    }

    /**
     * The argument is only logged; the counts are derived from the stored Encoder lengths and the
     * baudRate field.
     */
    private static void applyEncodeLength(int baudRate2) {
        Logger.info(TAG, " call setEncodePreLength(" + baudRate2 + ") ");
        setPreLength(Encoder.preLength);
        setEndLength(Encoder.endLength);
    }

    /**
     * Accepts baud rate 0 or 3 with sample rate 44100, 22050 or 11025, and allows baud rate 3 only
     * at 44100. For example, (22050, 0) passes and (22050, 3) fails the third check.
     */
    private static boolean isValidConfig(int sampleRate2, int baudRate2) {
        boolean b1 = baudRate2 == 3 || baudRate2 == 0;
        boolean b2 = sampleRate2 == 44100 || sampleRate2 == 22050 || sampleRate2 == 11025;
        boolean b3 = sampleRate2 == 44100 || baudRate2 != 3;
        return b1 && b2 && b3;
    }

    public static void initSDK(int bRate, int sRate) {
        Logger.info(TAG, " call initSDK(" + bRate + "," + sRate + ") ");
        try {
            // The 100 ms pause runs on every call, whether initialized or not; an interrupt is
            // printed and ignored.
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!initialized) {
            baudRate = bRate;
            applyEncodeLength(bRate);
            // The rate is stored before the manager is built, so a first call constructs it at
            // sRate.
            sampleRate = sRate;
            if (core == null) {
                core = new DecodeManager(sampleRate);
            }
            status = core.start(bRate, sRate);
            if (status == 1) {
                initialized = true;
            }
            Logger.info(TAG, "init:" + initialized);
        } else {
            if (baudRate != bRate) {
                changeBaudrate(bRate);
            }
            if (sampleRate != sRate) {
                changeSampleRate(sRate);
            }
        }
    }

    public static void initSDK(int sRate, int baudRate2, int channel) {
        Logger.info(TAG, " call initSDK(" + sRate + "," + baudRate2 + ", " + channel + ") ");
        if (!initialized) {
            // initInProgress is never cleared, so only the first call through this overload while
            // uninitialized does anything, even if its start fails. channel takes the baud-rate
            // role: it picks the frame layout, goes to core.start and is stored as baudRate.
            if (!initInProgress) {
                initInProgress = true;
                sampleRate = sRate;
                baudRate = channel;
                if (core == null) {
                    core = new DecodeManager(sampleRate);
                }
                // baudRate2 is used only here, as the bitsPerSecond input to the frame lengths.
                configureFrames(baudRate2, channel);
                status = core.start(channel, sRate);
                if (status == 1) {
                    initialized = true;
                }
                Logger.info(TAG, "init:" + initialized);
            }
        } else if (baudRate != channel) {
            changeBaudrate(channel);
        }
    }

    // Derives the frame lengths and the pre/end sample counts for the chosen baud rate
    private static void configureFrames(int bitsPerSecond, int baudRateChoice) {
        int secondaryFrameSamples;
        int primaryFrameSamples;
        if (baudRateChoice == 0) {
            // With bitsPerSecond 100 this gives 50, so primaryFrameLength is 184 - 50 + 18 = 152
            // and secondaryFrameLength is 152 * 14700 / 3675 = 608. preLengthSamples then becomes
            // 152 and endLengthSamples 184.
            int bitSampleSamples = bitsPerSecond / 2;
            Encoder.primaryFrameLength = (184 - bitSampleSamples) + 18;
            Encoder.secondaryFrameLength = Encoder.primaryFrameLength * 14700 / 3675;
            secondaryFrameSamples = Encoder.primaryFrameLength;
            primaryFrameSamples = 184;
        } else if (baudRateChoice == 3) {
            int bitSampleSamples2 = bitsPerSecond / 2;
            // With bitsPerSecond 100, secondaryFrameLength is 735 - 50 + 73 = 758 and
            // primaryFrameLength is 758 * 3675 / 14700 = 189 after truncation. preLengthSamples
            // becomes 758 and endLengthSamples 735.
            Encoder.secondaryFrameLength = (735 - bitSampleSamples2) + 73;
            Encoder.primaryFrameLength = Encoder.secondaryFrameLength * 3675 / 14700;
            secondaryFrameSamples = Encoder.secondaryFrameLength;
            primaryFrameSamples = 735;
        } else {
            // Any other choice returns before touching Encoder.
            return;
        }
        Encoder.preLengthSamples = secondaryFrameSamples;
        Encoder.endLengthSamples = primaryFrameSamples;
    }

    public static synchronized boolean changeBaudrate(int baudrate) {
        Logger.info(TAG, " call changeBaudrate(" + baudrate + ")");
        if (core != null) {
            // baudRate and the derived counts change only when the manager accepts the switch; a
            // missing manager or a refusal returns false and keeps the old values.
            if (core.changeBaudrate(baudrate, sampleRate)) {
                baudRate = baudrate;
                applyEncodeLength(baudrate);
                return true;
            }
            return false;
        }
        return false;
    }

    public static synchronized boolean changeSampleRate(int sampleRate2) {
        Logger.info(TAG, " call changeSampleRate(" + sampleRate2 + ")");
        // Audio is stopped first; uninitAudio does nothing if the SDK was never initialized.
        uninitAudio();
        if (core != null) {
            // The new rate is stored even if the switch fails. Status records the outcome: 1 on
            // success, -4 otherwise.
            sampleRate = sampleRate2;
            if (core.changeSampleRate(baudRate, sampleRate2) == 1) {
                status = 1;
                return true;
            }
            status = -4;
            return false;
        }
        return false;
    }

    public static int transCommand(byte[] cmd, int len, byte[] resBuf) {
        Logger.info(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        // Passes 0 as the baud rate that isValidConfig checks.
        return transCommand(cmd, len, resBuf, 0, 3000L);
    }

    public static int transCommand(byte[] cmd, int len, byte[] resBuf, int baudRate2) {
        return transCommand(cmd, len, resBuf, baudRate2, 3000L);
    }

    private static synchronized int transCommand(byte[] cmd, int len, byte[] resBuf, int baudrate, long timeout) {
        int res;
        Logger.info(TAG, " call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
        // Returns the stored status when not ready, and -5 when the sample rate and the given baud
        // rate fail isValidConfig. Otherwise it returns the manager's result, which is also the
        // byte count logged from resBuf.
        if (isReady()) {
            if (isValidConfig(sampleRate, baudrate)) {
                Logger.info(TAG, "send->" + ByteUtils.toHexString(cmd, cmd.length));
                res = core.sendCommand(cmd, len, resBuf, baudRate, 3000);
                Logger.info(TAG, "receive->" + ByteUtils.toHexString(resBuf, res));
            } else {
                res = -5;
            }
        } else {
            res = status;
        }
        return res;
    }

    public static int decodeFromFile(String path, byte[] buffer) {
        int res;
        // Config.cmdPrefix is switched off for the read and turned back on afterwards only if it
        // was on before.
        boolean cmdPrefix = false;
        if (Config.cmdPrefix) {
            cmdPrefix = true;
            Config.cmdPrefix = false;
        }
        // A one-byte zero command is sent while PcmSource is in mode 1 with the file open; the
        // mode is set back to 0 afterwards.
        byte[] command = new byte[1];
        PcmSource.openFile(path);
        PcmSource.setMode(1);
        res = transCommand(command, command.length, buffer);
        if (cmdPrefix) {
            Config.cmdPrefix = true;
        }
        PcmSource.setMode(0);
        return res;
    }

    public static void registerFileUtils(Class cls) {
        Logger.info(TAG, " call registerFileUtils(" + cls + ")");
        FileUtilsReflector.registerFileUtils(cls);
    }
}
