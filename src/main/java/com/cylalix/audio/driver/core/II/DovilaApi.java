/*
 * Static facade over one shared DecodeManager that sends a command as audio and returns the
 * decoded response. An initSDK overload creates the manager, derives encoder frame, preamble and
 * tail sizes from the baudrate, and starts decoding. Status becomes 1 only when that start reports
 * 1, and transCommand refuses work until then. initAudio and uninitAudio switch status between 1
 * and -4 while the manager survives, and changeBaudrate or changeSampleRate reconfigure it in
 * place. All state is static, so values set through the setters (timeOut, amplitude, debug flags)
 * apply to every later call.
 */
package com.cylalix.audio.driver.core.II;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.II.device.AudioUtils;
import com.cylalix.audio.driver.core.II.decode.DecodeManager;
import com.cylalix.audio.driver.core.II.decode.Encoder;
import com.cylalix.audio.driver.core.II.capture.AudioSource;
import com.cylalix.audio.driver.core.II.reflect.FileUtilsReflect;
import com.cylalix.audio.driver.core.II.util.AudioConstants;
import com.cylalix.audio.driver.core.II.util.Logger;
import com.cylalix.audio.driver.core.II.util.ByteUtils;

public class DovilaApi {
	private static final String TAG = "DovilaApi";
	/**
	 * Set only when a start reports 1 and never cleared here, so every later initSDK call takes
	 * the reconfigure branch.
	 */
	private static boolean initialized;
	private static boolean initStarted;

	/**
	 * -9 before any start, 1 when ready, -4 after uninitAudio or a failed sample rate switch;
	 * otherwise whatever startDecoding returned.
	 */
	private static int status = -9;
	private static int sampleRate = 44100;
	private static DecodeManager transport;
	/**
	 * 0 or 3 select the size formulas used below; any other value leaves the Encoder sizes
	 * untouched.
	 */
	private static int baudrate = 0;

	/**
	 * Accepts baudrate 0 with 44100, 22050 or 11025, and baudrate 3 only with 44100; for example
	 * (22050, 3) passes the first two checks but fails the third.
	 */
	private static boolean isValidConfig(int sampleRate, int baudrate) {
		if (baudrate != 0 && baudrate != 3)
			return false;
		if (sampleRate != 44100 && sampleRate != 22050 && sampleRate != 11025)
			return false;

		if (sampleRate != 44100 && baudrate == 3)
			return false;

		return true;
	}

	private static boolean isReady() {
		if (status == 1)
			return true;
		else
			return false;
	}

	/**
	 * The argument is only logged. setPreLength and setEndLength scale by the baudrate field, so
	 * callers store the field before calling this.
	 */
	private static void applyEncodeLengths(int baudrate) {
		Logger.debug(TAG, " call setEncodePreLength(" + baudrate + ") ");
		setPreLength(Encoder.preLength);
		setEndLength(Encoder.endLength);
	}

	/**
	 * 根据波特率和丢弃的采样数设置帧长度及前导、末尾长度
	 */
	private static void configureFrame(int droppedSampleCount, int baudrate) {

		// Example for baudrate 0 with 100 dropped samples: frameLength3 = 184 - 50 + 18 = 152 and
		// frameLength0 = 152 * 14700 / 3675 = 608, four times larger. A baudrate other than 0 or 3
		// changes nothing.
		if (baudrate == 0) {

			int minEndSize = 184;

			Encoder.frameLength3 = minEndSize - droppedSampleCount / 2 + 18;
			Encoder.frameLength0 = Encoder.frameLength3 * 14700 / 3675;

			Encoder.preSize = Encoder.frameLength3;
			Encoder.endSize = minEndSize;
		} else if (baudrate == 3) {

			int minEndSize = 735;

			// Example for baudrate 3 with 100 dropped samples: frameLength0 = 735 - 50 + 73 = 758
			// and frameLength3 = 758 * 3675 / 14700 = 189 after integer division.
			Encoder.frameLength0 = minEndSize - droppedSampleCount / 2 + 73;
			Encoder.frameLength3 = Encoder.frameLength0 * 3675 / 14700;

			Encoder.preSize = Encoder.frameLength0;
			Encoder.endSize = minEndSize;
		}
	}

	/**
	 * Returns false without touching state when there is no manager or it rejects the change. On
	 * success the field is stored before applyEncodeLengths, so the sizes follow the new baudrate.
	 */
	public static synchronized boolean changeBaudrate(int newBaudrate) {
		Logger.debug(TAG, " call changeBaudrate(" + newBaudrate + ")");
		if (transport != null) {
			if (transport.changeBaudrate(newBaudrate, sampleRate)) {
				baudrate = newBaudrate;
				applyEncodeLengths(newBaudrate);
				return true;
			} else {
				return false;
			}
		} else
			return false;

	}

	public static synchronized boolean changeSampleRate(int newSampleRate) {
		Logger.debug(TAG, " call changeSampleRate(" + newSampleRate + ")");
		// Pauses audio first, which sets status to -4 when initialized; status returns to 1 only
		// if the switch reports 1.
		uninitAudio();
		if (transport != null) {
			// Stored before the switch, so the field holds the new rate even when the switch
			// fails.
			sampleRate = newSampleRate;
			if (transport.switchSampleRate(baudrate, sampleRate) == 1) {
				status = 1;
				return true;
			} else {
				status = -4;
				return false;
			}
		} else
			return false;
	}

	/**
	 * Maps the two save flags to a file save mode. With both flags false the previous mode is
	 * kept, while debug mode and the path are always overwritten.
	 */
	public static void debugFile(boolean displayLog, boolean recordRaw,
								 boolean saveDecodeRaw, boolean drawPic, String fileName) {
		Logger.debug(TAG, " call debugModel(" + displayLog + "," + recordRaw + ","
				+ saveDecodeRaw + "," + drawPic + "," + fileName + ") ");
		AudioConstants.debugMode = displayLog;
		if (recordRaw && saveDecodeRaw) {
			AudioConstants.fileSaveMode = AudioConstants.modeBoth;
		} else if (recordRaw) {
			AudioConstants.fileSaveMode = AudioConstants.modeFirst;
		} else if (saveDecodeRaw) {
			AudioConstants.fileSaveMode = AudioConstants.modeSecond;
		}
		ByteUtils.debugFilePath = fileName;
	}

	public static void debugModel(boolean isDebug) {
		AudioConstants.debugMode = isDebug;
	}

	
	public static void debugModel(boolean isDebug, boolean saveRaw,
								  boolean saveDecode) {

		Logger.debug(TAG, " call debugModel(" + isDebug + "," + saveRaw + ","
				+ saveDecode + ") ");
		AudioConstants.debugMode = isDebug;
		if (saveRaw && saveDecode) {
			AudioConstants.fileSaveMode = AudioConstants.modeBoth;
		} else if (saveRaw) {
			AudioConstants.fileSaveMode = AudioConstants.modeFirst;
		} else if (saveDecode) {
			AudioConstants.fileSaveMode = AudioConstants.modeSecond;
		}
	}

	
	/**
	 * Decodes a recording instead of live audio by sending a one-byte zero command while the
	 * source is in mode 1. The command prefix is switched off only for this call and then
	 * restored, and the source goes back to mode 0.
	 */
	public static int decodeFromFile(String fileName, byte[] response) {
		byte[] emptyCommand = new byte[1];
		boolean willResetCmdPrefix = AudioConstants.cmdPrefix;

		if (willResetCmdPrefix) {
			AudioConstants.cmdPrefix = false;
		}

		AudioSource.setFilePath(fileName);
		AudioSource.setMode(1);
		int result = transCommand(emptyCommand, 1, response);

		if (willResetCmdPrefix) {
			AudioConstants.cmdPrefix = true;
		}

		AudioSource.setMode(0);
		return result;
	}

	
	public static void fixWave(boolean show) {
		Logger.debug(TAG, " call fixWave(" + show + ") ");
		AudioConstants.fixWave = show;
	}

	
	public static String getSdkVersion() {
		return "V3.00.00.R3430";
	}

	
	/**
	 * Does nothing until some initSDK start has succeeded; after that it resumes audio and marks
	 * the API ready.
	 */
	public static void initAudio() {
		Logger.debug(TAG, " call initAudio()");
		if (initialized) {
			Logger.debug(TAG, "Do initSDK!");
			AudioUtils.resume();
			status = 1;
		}
	}

	
	/**
	 * On the first successful path it stores baudrate, derives sizes, creates the manager at the
	 * stored sample rate and starts decoding. Once initialized, only a baudrate change is applied.
	 */
	public static void initSDK(int baudrate) {
		Logger.debug(TAG, " call initSDK(" + baudrate + ") ");
		if (!initialized) {
			DovilaApi.baudrate = baudrate;
			applyEncodeLengths(baudrate);
			if (transport == null) {
				transport = new DecodeManager(sampleRate);
			}
			status = transport.startDecoding(baudrate, sampleRate);

			if (status == 1)
				initialized = true;
			Logger.debug(TAG, "init:" + initialized);
		} else {
			if (DovilaApi.baudrate != baudrate) {
				changeBaudrate(baudrate);
			}
		}

	}

	
	/**
	 * Waits 100 ms, then stores sampleRate before creating the manager. Once initialized it
	 * applies a baudrate change and then a sample rate change; the latter pauses audio first.
	 */
	public static void initSDK(int baudrate, int sampleRate) {
		Logger.debug(TAG, " call initSDK(" + baudrate + "," + sampleRate + ") ");
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (!initialized) {
			DovilaApi.baudrate = baudrate;
			applyEncodeLengths(baudrate);
			DovilaApi.sampleRate = sampleRate;
			if (transport == null) {
				transport = new DecodeManager(DovilaApi.sampleRate);
			}
			status = transport.startDecoding(baudrate, sampleRate);

			if (status == 1)
				initialized = true;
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

	
	public static void initSDK(int sampleRate, int droppedSampleCount,
			int baudrate) {
		Logger.debug(TAG, " call initSDK(" + sampleRate + ","
				+ droppedSampleCount + ", " + baudrate + ") ");
		if (!initialized) {
			// initStarted is never cleared, so only the first call ever starts decoding, even if
			// that start fails. This overload stores baudrate but does not call
			// applyEncodeLengths; pre and end sizes come from configureFrame.
			if (!initStarted) {
				initStarted = true;
				DovilaApi.sampleRate = sampleRate;
				DovilaApi.baudrate = baudrate;
				if (transport == null) {
					transport = new DecodeManager(DovilaApi.sampleRate);
				}
				configureFrame(droppedSampleCount, baudrate);
				status = transport.startDecoding(baudrate, sampleRate);

				if (status == 1)
					initialized = true;
				Logger.debug(TAG, "init:" + initialized);
			}
		} else {
			if (DovilaApi.baudrate != baudrate) {
				changeBaudrate(baudrate);
			}

		}
	}

	
	public static void registerFileUtils(Class<?> clz) {
		Logger.debug(TAG, " call registerFileUtils(" + clz + ")");
		FileUtilsReflect.register(clz);
	}

	
	public static void setAbsZero(boolean force) {
		Logger.debug(TAG, " call setAbsZero(" + force + ") ");
		AudioConstants.absZero = force;
	}

	
	public static void setCmdPrefix(boolean isCmdEvenbyte) {
		Logger.debug(TAG, " call setCmdPrefix(" + isCmdEvenbyte + ") ");
		AudioConstants.cmdPrefix = isCmdEvenbyte;
	}

	/**
	 * 设置命令末尾的长度
	 * 
	 * */
	public static void setEndLength(int millisec) {
		Logger.debug(TAG, " call setEndLength(" + millisec + ") ");
		Encoder.endLength = millisec;
		// Scales 184 samples per 100 ms for baudrate 0 and 735 for baudrate 3, so 50 ms gives 92
		// or 367 (integer division).
		if (baudrate == 0) {
			Encoder.endSize = millisec * 184 / 100;
		} else if (baudrate == 3) {
			Encoder.endSize = millisec * 735 / 100;
		}
	}

	
	public static void setFileSaveMode(int type) {
		Logger.debug(TAG, " call setFileSaveMode(" + type + ")");
		AudioConstants.fileSaveMode = type;
	}

	public static void setInitBufferArgs(int value) {
		Logger.debug(TAG, " call setInitBufferArgs(" + value + ") ");
		AudioConstants.initBufferArgs = value;
	}

	public static void setInitTrackBufferArgs(int value) {
		Logger.debug(TAG, " call setInitTrackBufferArgs(" + value + ") ");
		AudioConstants.initTrackBufferArgs = value;
	}

	/**
	 * 设置指令信号单端的最大强度。
	 */
	public static void setMaxAmplitude(int gradation) {
		Logger.debug(TAG, " call setMaxAmplitude(" + gradation + ") ");
		// The minimum is the negation of the same short value, so 8000 gives a symmetric range of
		// -8000 to 8000.
		Encoder.setMaxAmplitude((short) gradation);
		Encoder.setMinAmplitude((short) -gradation);
	}

	public static void setMinAvailableAmplitude(int minAmplitude) {
		Logger.debug(TAG, " call setMinAvailableAmplitude(" + minAmplitude + ") ");
		AudioConstants.minAvailableAmplitude = minAmplitude;
	}

	
	public static void setPlayDelay(int playDelay) {
		AudioConstants.playDelay = playDelay;
	}

	
	public static void setPreLength(int millisec) {
		Logger.debug(TAG, " call setPreLength(" + millisec + ") ");
		Encoder.preLength = millisec;
		// Same scaling as setEndLength; for example 200 ms gives 368 samples at baudrate 0.
		if (baudrate == 0) {
			Encoder.preSize = millisec * 184 / 100;
		} else if (baudrate == 3) {
			Encoder.preSize = millisec * 735 / 100;
		}
	}

	
	public static void setTimeOut(int millisec) {
		Logger.debug(TAG, " call setTimeOut(" + millisec + ")");
		AudioConstants.timeOut = millisec;
	}

	
	public static int transCommand(byte[] command, int length,
								   byte[] response) {
		Logger.debug(TAG,
				" call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
		// Passes 0 as the rate, so the validity check then only requires the stored sample rate to
		// be one of the three supported values.
		return transCommand(command, length, response, 0, 3000);
	}

	
	public static int transCommand(byte[] command, int length,
								   byte[] response, int sampleRate) {
		return transCommand(command, length, response, sampleRate, 3000);
	}

	private static synchronized int transCommand(byte[] command, int length,
												 byte[] response, int sampleRate, long timeout) {
		Logger.debug(
				TAG,
				" call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
		// When not ready the current status code is returned as is, and -5 is returned when the
		// check below fails.
		if (!isReady())
			return status;
		if (!isValidConfig(DovilaApi.sampleRate, sampleRate))
			return -5;
		Logger.debug(TAG, "send->" + ByteUtils.toHexString(command, command.length));
		// Sends with the stored baudrate; the returned count also limits how many response bytes
		// are logged.
		int result = transport.sendCommand(command, length, response, baudrate,
				3000);
		Logger.debug(TAG, "receive->" + ByteUtils.toHexString(response, result));
		return result;
	}

	
	public static void uninitAudio() {
		Logger.debug(TAG, " call uninitAudio()");
		// Acts only after a successful start. It pauses audio, clears the resend count and sets
		// lastResetTime to timeOut milliseconds before now. The manager and the initialized flag
		// are kept, so initAudio can resume.
		if (initialized) {
			Logger.debug(TAG, "Do uninitSDK!");
			AudioUtils.pause();
			transport.resendCount = 0;
			AudioUtils.lastResetTime = SystemClock.elapsedRealtime()
					- AudioConstants.timeOut;
			status = -4;
		}

	}

}
