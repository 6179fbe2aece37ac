/*
 * Static entry point over a single DecodeManager session that sends commands over audio and
 * returns the responses. One of the initSDK overloads must succeed first: it records the baud-rate
 * code and sample rate, derives frame and sample lengths in CommandBuilder, starts the session and
 * sets initialized, and later initSDK calls turn into changeBaudrate or changeSampleRate. The
 * shared status field gates transCommand; it is 1 when ready, and uninitAudio and initAudio move
 * it between -4 and 1 while stopping or starting audio through AudioUtils. The remaining setters
 * write tuning values into the static Config and CommandBuilder fields that the session reads.
 */
package com.cylalix.audio.driver.core.I;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.I.audio.AudioUtils;
import com.cylalix.audio.driver.core.I.codec.CommandBuilder;
import com.cylalix.audio.driver.core.I.codec.DecodeManager;
import com.cylalix.audio.driver.core.I.reflect.FileUtilsBridge;
import com.cylalix.audio.driver.core.I.source.AudioInputSource;
import com.cylalix.audio.driver.core.I.util.Config;
import com.cylalix.audio.driver.core.I.util.AudioLogger;
import com.cylalix.audio.driver.core.I.util.ByteUtils;

public class DovilaApi {
	private static final String TAG = "DovilaApi";
	/**
	 * -9 until a session starts; otherwise it holds start's result, 1 on success or -4 after
	 * uninitAudio or a failed sample-rate change. transCommand returns it unchanged when it is not
	 * 1.
	 */
	private static int status = -9;
	private static DecodeManager session = null;
	/**
	 * A mode code rather than a speed; 0 and 3 are the only codes that the length setters and
	 * configureFrame act on.
	 */
	private static int baudrate = 0;
	private static int sampleRate = 44100;
	private static boolean initialized = false;
	/**
	 * Once set, later three-argument initSDK calls skip setup, whether or not the session started.
	 */
	private static boolean initInProgress = false;

	// the long frame is four times the short one (14700 / 3675)
	private static void configureFrame(int rate, int bufferRate) {
		// Example: rate 10, bufferRate 0 gives half 5, shortFrameLen 184 - 5 + 18 = 197,
		// longFrameLen 197 * 14700 / 3675 = 788; preSamples takes the short length.
		if (bufferRate == 0) {
			int half = rate / 2;
			CommandBuilder.shortFrameLen = 184 - half + 18;
			CommandBuilder.longFrameLen = CommandBuilder.shortFrameLen * 14700 / 3675;
			CommandBuilder.preSamples = CommandBuilder.shortFrameLen;
			CommandBuilder.endSamples = 184;
		} else if (bufferRate == 3) {
			// Example: rate 10, bufferRate 3 gives longFrameLen 735 - 5 + 73 = 803 and
			// shortFrameLen 803 * 3675 / 14700 = 200 after integer division. Any other bufferRate
			// leaves CommandBuilder untouched.
			int half = rate / 2;
			CommandBuilder.longFrameLen = 735 - half + 73;
			CommandBuilder.shortFrameLen = CommandBuilder.longFrameLen * 3675 / 14700;
			CommandBuilder.preSamples = CommandBuilder.longFrameLen;
			CommandBuilder.endSamples = 735;
		}
	}

	/**
	 * Accepts code 0 or 3 with 44100, 22050 or 11025 Hz, but code 3 only at 44100. For example
	 * (22050, 0) passes and (22050, 3) fails.
	 */
	private static boolean isValidConfig(int sampleRateConfig, int baudrateConfig) {
		if (baudrateConfig != 3 && baudrateConfig != 0) {
			return false;
		} else if (sampleRateConfig != 44100 && sampleRateConfig != 22050 && sampleRateConfig != 11025) {
			return false;
		} else if (sampleRateConfig == 44100 || baudrateConfig != 3) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isReady() {
		return status == 1;
	}

	/**
	 * rate is only logged; re-running both setters recomputes preSamples and endSamples for the
	 * current baudrate, so baudrate must be assigned before this runs.
	 */
	private static void applyLengths(int rate) {
		AudioLogger.info(TAG, " call setEncodePreLength(" + rate + ") ");
		setPreLength(CommandBuilder.preLength);
		setEndLength(CommandBuilder.endLength);
	}

	public static synchronized boolean changeBaudrate(int rate) {
		AudioLogger.info(TAG, " call changeBaudrate(" + rate + ")");
		if (session != null) {
			// baudrate changes only if the session accepts the new rate.
			boolean ret = session.changeBaudrate(rate, sampleRate);
			if (ret) {
				baudrate = rate;
				applyLengths(rate);
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public static synchronized boolean changeSampleRate(int newSampleRate) {
		AudioLogger.info(TAG, " call changeSampleRate(" + newSampleRate + ")");
		// Audio is stopped and status set to -4 even when there is no session; sampleRate is then
		// stored before the session is asked, so it keeps the new value even if the change fails.
		uninitAudio();
		if (session != null) {
			int ret;
			sampleRate = newSampleRate;
			ret = session.changeSampleRate(baudrate, sampleRate);
			if (ret == 1) {
				status = 1;
				return true;
			} else {
				status = -4;
				return false;
			}
		}
		return false;
	}

	public static void debugFile(boolean en, boolean rawDate, boolean fixedData, boolean isTestLength, String path) {
		AudioLogger.info(TAG, " call debugModel(" + en + "," + rawDate + "," + fixedData + "," + isTestLength + "," + path + ") ");
		Config.debugMode = en;
		// With both flags false, fileSaveMode keeps its previous value.
		if (rawDate && fixedData) {
			Config.fileSaveMode = Config.modeBoth;
		} else if (rawDate) {
			Config.fileSaveMode = Config.modeFirst;
		} else if (fixedData) {
			Config.fileSaveMode = Config.modeSecond;
		}
		ByteUtils.filePath = path;
	}
	public static void debugModel(boolean en) {
		Config.debugMode = en;
	}

	public static void debugModel(boolean en, boolean rawDate, boolean fixedData) {
		AudioLogger.info(TAG, " call debugModel(" + en + "," + rawDate + "," + fixedData + ") ");
		Config.debugMode = en;
		if (rawDate && fixedData) {
			Config.fileSaveMode = Config.modeBoth;
		} else if (rawDate) {
			Config.fileSaveMode = Config.modeFirst;
		} else if (fixedData) {
			Config.fileSaveMode = Config.modeSecond;
		}
	}

	public static int decodeFromFile(String fileName, byte[] resp) {
		byte[] cmd = {0};
		// the command prefix is switched off while decoding from a file
		boolean useFile = false;
		if (Config.cmdPrefix) {
			useFile = true;
			Config.cmdPrefix = false;
		}
		AudioInputSource.setFileName(fileName);
		AudioInputSource.setMode(1);
		// Sends one zero byte with delay 0, which isValidConfig accepts at any supported sample
		// rate; the mode is set to 1 before the send and back to 0 after it.
		int ret = transCommand(cmd, cmd.length, resp);
		// The prefix is switched back on only if it was on before the call.
		if (useFile)
			Config.cmdPrefix = true;
		AudioInputSource.setMode(0);
		return ret;
	}

	public static void fixWave(boolean useFile) {
		AudioLogger.info(TAG, " call fixWave(" + useFile + ") ");
		Config.fixWave = useFile;
	}

	public static String getSdkVersion() {
		return "V3.00.00.R3430";
	}

	public static void initAudio() {
		AudioLogger.info(TAG, " call initAudio()");
		// Acts only after a successful initSDK, and sets status to 1 without checking the result
		// of startAll.
		if (initialized) {
			AudioLogger.info(TAG, "Do initSDK!");
			AudioUtils.startAll();
			status = 1;
		}
	}

	public static void initSDK(int rate) {
		AudioLogger.info(TAG, " call initSDK(" + rate + ") ");
		// Uses the current sampleRate (44100 by default) and reuses an existing session; if start
		// returns anything but 1, initialized stays false and the next call tries again.
		if (!initialized) {
			baudrate = rate;
			applyLengths(rate);
			if (session == null) {
				session = new DecodeManager(sampleRate);
			}
			status = session.start(rate, sampleRate);
			if (status == 1)
				initialized = true;
			AudioLogger.info(TAG, "init:" + initialized);
		} else {
			if (baudrate != rate)
				changeBaudrate(rate);
		}
	}

	public static void initSDK(int baudrate, int sampleRate) {
		AudioLogger.info(TAG, " call initSDK(" + baudrate + "," + sampleRate + ") ");
		try {
			// The 100 ms pause happens on every call, including repeat calls; an interruption is
			// printed and the call carries on.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!initialized) {
			DovilaApi.baudrate = baudrate;
			applyLengths(baudrate);
			DovilaApi.sampleRate = sampleRate;
			if (session == null) {
				session = new DecodeManager(DovilaApi.sampleRate);
			}
			status = session.start(baudrate, sampleRate);
			if (status == 1)
				initialized = true;
			AudioLogger.info(TAG, "init:" + initialized);
		} else {
			if (DovilaApi.baudrate != baudrate)
				changeBaudrate(baudrate);
			// The baud-rate change runs first against the old sampleRate; the sample-rate change
			// then calls uninitAudio, so status ends at 1 or -4.
			if (DovilaApi.sampleRate != sampleRate)
				changeSampleRate(sampleRate);
		}
	}

	public static void initSDK(int sampleRate, int frameRate, int bufferRate) {
		AudioLogger.info(TAG, " call initSDK(" + sampleRate + "," + frameRate + ", " + bufferRate + ") ");
		if (!initialized) {
			if (!initInProgress) {
				initInProgress = true;
				DovilaApi.sampleRate = sampleRate;
				// bufferRate serves as the baud-rate code for the session and for isValidConfig.
				DovilaApi.baudrate = bufferRate;
				if (session == null) {
					session = new DecodeManager(DovilaApi.sampleRate);
				}
				// Frame and sample lengths come from configureFrame rather than applyLengths.
				configureFrame(frameRate, bufferRate);
				status = session.start(bufferRate, sampleRate);
				if (status == 1)
					initialized = true;
				AudioLogger.info(TAG, "init:" + initialized);
			}
		} else {
			// Repeat calls compare only the baud-rate code; changes to sampleRate or frameRate are
			// ignored once initialized.
			if (baudrate != bufferRate)
				changeBaudrate(bufferRate);
		}
	}

	public static void registerFileUtils(Class clazz) {
		AudioLogger.info(TAG, " call registerFileUtils(" + clazz + ")");
		FileUtilsBridge.registerFileUtils(clazz);
	}

	public static void setAbsZero(boolean absZero) {
		AudioLogger.info(TAG, " call setAbsZero(" + absZero + ") ");
		Config.absZero = absZero;
	}

	public static void setCmdPrefix(boolean need) {
		AudioLogger.info(TAG, " call setCmdPrefix(" + need + ") ");
		Config.cmdPrefix = need;
	}

	public static void setEndLength(int length) {
		AudioLogger.info(TAG, " call setEndLength(" + length + ") ");
		CommandBuilder.endLength = length;
		// endLength is a percentage of one frame: length 50 gives 50 * 184 / 100 = 92 samples for
		// code 0, or 367 for code 3; other codes keep the old endSamples.
		if (baudrate == 0) {
			CommandBuilder.endSamples = CommandBuilder.endLength * 184 / 100;
		} else if (baudrate == 3) {
			CommandBuilder.endSamples = CommandBuilder.endLength * 735 / 100;
		}
	}

	public static void setFileSaveMode(int fileSaveMode) {
		AudioLogger.info(TAG, " call setFileSaveMode(" + fileSaveMode + ")");
		Config.fileSaveMode = fileSaveMode;
	}

	public static void setInitBufferArgs(int initBufferArgs) {
		AudioLogger.info(TAG, " call setInitBufferArgs(" + initBufferArgs + ") ");
		Config.initBufferArgs = initBufferArgs;
	}

	public static void setInitTrackBufferArgs(int initTrackBufferArgs) {
		AudioLogger.info(TAG, " call setInitTrackBufferArgs(" + initTrackBufferArgs + ") ");
		Config.initTrackBufferArgs = initTrackBufferArgs;
	}

	public static void setMaxAmplitude(int amplitude) {
		AudioLogger.info(TAG, " call setMaxAmplitude(" + amplitude + ") ");
		// The amplitude is cast to short, so only values inside the short range are kept as given;
		// the minimum is set to the negated value.
		CommandBuilder.setMaxAmplitude((short) amplitude);
		CommandBuilder.setMinAmplitude((short) -amplitude);
	}

	public static void setMinAvailableAmplitude(int amplitude) {
		AudioLogger.info(TAG, " call setMinAvailableAmplitude(" + amplitude + ") ");
		Config.minAvailableAmplitude = amplitude;
	}

	public static void setPlayDelay(int minDelay) {
		Config.playDelay = minDelay;
	}

	public static void setPreLength(int length) {
		AudioLogger.info(TAG, " call setPreLength(" + length + ") ");
		CommandBuilder.preLength = length;
		if (baudrate == 0) {
			// preLength 100 gives 184 samples for code 0 or 735 for code 3; other codes keep the
			// old preSamples.
			CommandBuilder.preSamples = CommandBuilder.preLength * 184 / 100;
		} else if (baudrate == 3){
			CommandBuilder.preSamples = CommandBuilder.preLength * 735 / 100;
		}
	}

	public static void setTimeOut(int timeOut) {
		AudioLogger.info(TAG, " call setTimeOut(" + timeOut + ")");
		Config.timeOut = timeOut;
	}

	public static int transCommand(byte[] src, int length, byte[] dst) {
		AudioLogger.info(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
		return transCommand(src, length, dst, 0, 3000);
	}

	public static int transCommand(byte[] src, int length, byte[] dst, int delay) {
		return transCommand(src, length, dst, delay, 3000);
	}

	/**
	 * Returns status when not ready, -5 when sampleRate and delay fail isValidConfig, and
	 * otherwise the session's response length. The delay is checked as a baud-rate code, but the
	 * session is sent the stored baudrate.
	 */
	private static synchronized int transCommand(byte[] src, int length, byte[] dst, int delay, long timeOut) {
		AudioLogger.info(TAG, " call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
		if (!isReady())
			return status;
		if (!isValidConfig(sampleRate, delay))
			return -5;
		AudioLogger.info(TAG, "send->" + ByteUtils.toHexString(src, src.length));
		// The timeout passed to the session is always 3000.
		int len = session.sendCommand(src, length, dst, baudrate, 3000);
		AudioLogger.info(TAG, "receive->" + ByteUtils.toHexString(dst, len));
		return len;
	}

	public static void uninitAudio() {
		AudioLogger.info(TAG, " call uninitAudio()");
		if (initialized) {
			AudioLogger.info(TAG, "Do uninitSDK!");
			AudioUtils.stopAll();
			// Backdates lastResetTime by Config.timeOut. initialized stays true, so later initSDK
			// calls still take the change path, and status -4 blocks transCommand until initAudio
			// or a successful changeSampleRate.
			session.resendLeft = 0;
			AudioUtils.lastResetTime = SystemClock.elapsedRealtime() - Config.timeOut;
			status = -4;
		}
	}
}
