/*
 * Static entry point that drives one shared DecodeManager session, exchanging command and response
 * bytes while audio runs. The session, baudrate, sampleRate, status and sdkInitialized are shared
 * by all callers. The setters also write straight into FrameConfig and AudioConfig. The usual
 * order is: an initSDK overload creates the session and starts decoding; initAudio starts audio
 * and sets status to 1; transCommand then runs the exchange. uninitAudio stops audio and sets
 * status to -4, and transCommand returns that code until initAudio runs again. changeBaudrate and
 * changeSampleRate reconfigure the existing session in place.
 */
package com.cylalix.audio.driver.core.V;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.V.audio.AudioUtils;
import com.cylalix.audio.driver.core.V.util.AudioConfig;
import com.cylalix.audio.driver.core.V.util.ByteUtil;
import com.cylalix.audio.driver.core.V.util.Logger;
import com.cylalix.audio.driver.core.V.decode.DecodeManager;
import com.cylalix.audio.driver.core.V.decode.FrameConfig;
import com.cylalix.audio.driver.core.V.input.AudioSource;
import com.cylalix.audio.driver.core.V.reflect.FileUtilsReflector;

public class DovilaApi
{
  private static final String TAG = "DovilaApi";
  private static boolean initializing = false;
  private static boolean sdkInitialized = false;
  private static int sampleRate = 44100;
  /**
   * transCommand returns this value unchanged whenever it is not 1. It starts at -9 and is set to
   * -4 by uninitAudio or by a failed sample-rate change.
   */
  private static int status = -9;
  private static DecodeManager session = null;
  private static int baudrate = 0;

  /**
   * br is only logged. Both lengths are recomputed from the static baudrate, so callers assign
   * baudrate before calling this.
   */
  private static void applyEncodeLengths(int br)
  {
    Logger.debug("DovilaApi", " call setEncodePreLength(" + br + ") ");
    setPreLength(FrameConfig.PRELENGTH);
    setEndLength(FrameConfig.ENDLENGTH);
  }

  /**
   * Example with channelConfig 4: br 0 gives siResetOscCounter 184-2+18=200 and scaled
   * 200*14700/3675=800; br 3 gives scaled 735-2+73=806 and si 806*3675/14700=201 after integer
   * division. Any other br returns without touching FrameConfig.
   */
  private static void configureFrameSizes(int channelConfig, int br) {
    int frameLength;
    int frameInterval;
    switch (br) {
    case 0:
      frameInterval = 184;
      FrameConfig.siResetOscCounter = 184 - channelConfig / 2 + 18;
      FrameConfig.scaledResetOscCounter = FrameConfig.siResetOscCounter * 14700 / 3675;
      frameLength = FrameConfig.siResetOscCounter;
      break;
    case 3:
      frameInterval = 735;
      FrameConfig.scaledResetOscCounter = 735 - channelConfig / 2 + 73;
      FrameConfig.siResetOscCounter = FrameConfig.scaledResetOscCounter * 3675 / 14700;
      frameLength = FrameConfig.scaledResetOscCounter;
      break;
    default:
      return;
    }

    FrameConfig.FRAMELENGTH = frameLength;
    FrameConfig.FRAMEINTERVAL = frameInterval;
  }

  private static boolean isReady() {
    return status == 1;
  }

  // baudrate 3 only works at 44100 Hz; baudrate 0 also at 22050 and 11025 Hz
  private static boolean isValidConfig(int sr, int br)
  {
    if (br != 3 && br != 0) {
      return false;
    }
    if (sr != 44100 && sr != 22050 && sr != 11025) {
      return false;
    }
    // After the two range checks, the only rejected pairs are 22050 or 11025 with br 3: (22050,3)
    // is false and (11025,0) is true.
    return sr == 44100 || br != 3;
  }

  public static synchronized boolean changeBaudrate(int br) {
    Logger.debug("DovilaApi", " call changeBaudrate(" + br + ")");
    if (session == null) {
      return false;
    }

    // baudrate is stored only when the session accepts the change, and only then are the pre and
    // end lengths reapplied for it.
    boolean changed = session.changeBaudrate(br, sampleRate);
    if (changed) {
      baudrate = br;
    }
    else
    {
      return false;
    }
    applyEncodeLengths(br);
    return true;
  }

  public static synchronized boolean changeSampleRate(int sr)
  {
    Logger.debug("DovilaApi", " call changeSampleRate(" + sr + ")");
    // uninitAudio runs first, so audio is stopped even if the change then fails. sampleRate is
    // also stored before the session answers, so a failed change still keeps the new value.
    uninitAudio();
    if (session == null) {
      return false;
    }
    sampleRate = sr;
    int i = session.changeSampleRate(baudrate, sampleRate);
    // On success status returns to 1 without this method calling AudioUtils.startAudio.
    if (i != 1) {
      status = -4;
      return false;
    }
    status = 1;
    return true;
  }

  public static void debugFile(boolean enable, boolean enableVerify, boolean enableEncode, boolean saveOriginalData, String path)
  {
    Logger.debug("DovilaApi", " call debugModel(" + enable + "," + enableVerify + "," + enableEncode + "," + saveOriginalData + "," + path + ") ");
    AudioConfig.debugEnabled = enable;
    // If neither flag is set, fileSaveMode keeps whatever value it had.
    if ((enableVerify) && (enableEncode))
      AudioConfig.fileSaveMode = AudioConfig.saveModeBoth;
    else if (enableVerify)
      AudioConfig.fileSaveMode = AudioConfig.saveModeVerify;
    else if (enableEncode)
      AudioConfig.fileSaveMode = AudioConfig.saveModeEncode;
    ByteUtil.debugFilePath = path;
  }

  public static void debugModel(boolean debug) { AudioConfig.debugEnabled = debug; }

  public static void debugModel(boolean debug, boolean verify, boolean encode) {
    Logger.debug("DovilaApi", " call debugModel(" + debug + "," + verify + "," + encode + ") ");
    AudioConfig.debugEnabled = debug;
    if ((verify) && (encode))
      AudioConfig.fileSaveMode = AudioConfig.saveModeBoth;
    else if (verify)
      AudioConfig.fileSaveMode = AudioConfig.saveModeVerify;
    else if (encode)
      AudioConfig.fileSaveMode = AudioConfig.saveModeEncode;
  }

  public static int decodeFromFile(String path, byte[] res)
  {
    // A one-byte command whose byte is zero by Java default.
    byte[] cmd = new byte[1];
    int cmdPrefix = 0;
    // cmdPrefix is cleared for this call and restored afterwards. The source mode is then set to
    // 0, not back to whatever it was before.
    if (AudioConfig.cmdPrefix) {
      AudioConfig.cmdPrefix = false;
      cmdPrefix = 1;
    }
    AudioSource.setFilePath(path);
    AudioSource.setMode(1);
    int rtn = transCommand(cmd, 1, res);
    if (cmdPrefix != 0) {
      AudioConfig.cmdPrefix = true;
    }
    AudioSource.setMode(0);
    return rtn;
  }

  public static void fixWave(boolean fixWave) {
    Logger.debug("DovilaApi", " call fixWave(" + fixWave + ") ");
    AudioConfig.fixWave = fixWave;
  }

  public static String getSdkVersion()
  {
    return "V3.00.00.R3430";
  }

  public static void initAudio()
  {
    Logger.debug("DovilaApi", " call initAudio()");
    // Without a successful initSDK beforehand, this does nothing and status keeps its value.
    if (sdkInitialized) {
      Logger.debug("DovilaApi", "Do initSDK!");
      AudioUtils.startAudio();
      status = 1;
    }
  }

  public static void initSDK(int br) {
    Logger.debug("DovilaApi", " call initSDK(" + br + ") ");
    if (!sdkInitialized) {
      baudrate = br;
      applyEncodeLengths(br);
      if (session == null) {
        session = new DecodeManager(sampleRate);
      }
      // status takes the startDecoding result directly; only 1 marks the SDK initialized, and any
      // other code is what transCommand will later return.
      status = session.startDecoding(br, sampleRate);
      if (status == 1) {
        sdkInitialized = true;
      }
      Logger.debug("DovilaApi", "init:" + sdkInitialized);
    } else if (baudrate != br) {
      // Once initialized, this overload only reacts to a new baudrate; sample rate is not
      // revisited.
      changeBaudrate(br);
    }
  }

  public static void initSDK(int br, int sr) {
    Logger.debug("DovilaApi", " call initSDK(" + br + "," + sr + ") ");
    try {
      // Pauses 100 ms before touching any state; an interruption is printed and initialization
      // continues.
      Thread.sleep(100L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    if (!sdkInitialized) {
      baudrate = br;
      applyEncodeLengths(br);
      sampleRate = sr;
      if (session == null) {
        session = new DecodeManager(sampleRate);
      }
      status = session.startDecoding(br, sr);
      if (status == 1) {
        sdkInitialized = true;
      }
      Logger.debug("DovilaApi", "init:" + sdkInitialized);
    } else {
      if (baudrate != br) {
        changeBaudrate(br);
      }
      // Baudrate is changed before sample rate, so changeSampleRate passes the session the new
      // baudrate.
      if (sampleRate != sr)
        changeSampleRate(sr);
    }
  }

  public static void initSDK(int sr, int channelConfig, int br)
  {
    Logger.debug("DovilaApi", " call initSDK(" + sr + "," + channelConfig + ", " + br + ") ");
    if (!sdkInitialized) {
      // initializing is set here and not reset in this class, so only the first call made while
      // uninitialized runs startDecoding. This overload sizes frames with configureFrameSizes
      // instead of applyEncodeLengths.
      if (!initializing) {
        initializing = true;
        baudrate = br;
        sampleRate = sr;
        if (session == null) {
          session = new DecodeManager(sampleRate);
        }
        configureFrameSizes(channelConfig, br);
        status = session.startDecoding(br, sr);
        if (status == 1) {
          sdkInitialized = true;
        }
        Logger.debug("DovilaApi", "init:" + sdkInitialized);
      }
    }
    else if (baudrate != br)
      changeBaudrate(br);
  }

  public static void registerFileUtils(Class cls)
  {
    Logger.debug("DovilaApi", " call registerFileUtils(" + cls + ")");
    FileUtilsReflector.register(cls);
  }

  public static void setAbsZero(boolean enable) {
    Logger.debug("DovilaApi", " call setAbsZero(" + enable + ") ");
    AudioConfig.absZero = enable;
  }

  public static void setCmdPrefix(boolean enable) {
    Logger.debug("DovilaApi", " call setCmdPrefix(" + enable + ") ");
    AudioConfig.cmdPrefix = enable;
  }

  public static void setEndLength(int len) {
    Logger.debug("DovilaApi", " call setEndLength(" + len + ") ");
    FrameConfig.ENDLENGTH = len;
    // Example len 50: baudrate 0 gives 50*184/100=92; baudrate 3 gives 36750/100=367. Any other
    // baudrate leaves FRAMEINTERVAL unchanged.
    switch (baudrate) {
    case 0:
      FrameConfig.FRAMEINTERVAL = (len * 184/100);
      break;
    case 3:
      FrameConfig.FRAMEINTERVAL = (len* 735/100);
    }
  }

  public static void setFileSaveMode(int mode) {
    Logger.debug("DovilaApi", " call setFileSaveMode(" + mode + ")");
    AudioConfig.fileSaveMode = mode;
  }

  public static void setInitBufferArgs(int args) {
    Logger.debug("DovilaApi", " call setInitBufferArgs(" + args + ") ");
    AudioConfig.initBufferArgs = args;
  }

  public static void setInitTrackBufferArgs(int args) {
    Logger.debug("DovilaApi", " call setInitTrackBufferArgs(" + args + ") ");
    AudioConfig.initTrackBufferArgs = args;
  }

  public static void setMaxAmplitude(int amplitude)
  {
    Logger.debug("DovilaApi", " call setMaxAmplitude(" + amplitude + ") ");
    // Both bounds are cast to short: 20000 gives 20000 and -20000, while 40000 wraps to -25536 and
    // -40000 wraps to 25536.
    FrameConfig.setMaxAmplitude((short)amplitude);
    FrameConfig.setMinAmplitude((short)-amplitude);
  }

  public static void setMinAvailableAmplitude(int mina) {
    Logger.debug("DovilaApi", " call setMinAvailableAmplitude(" + mina + ") ");
    AudioConfig.minAvailableAmplitude = mina;
  }

  public static void setPlayDelay(int time) {
    AudioConfig.playDelay = time;
  }

  public static void setPreLength(int len) {
    Logger.debug("DovilaApi", " call setPreLength(" + len + ") ");
    FrameConfig.PRELENGTH = len;
    switch (baudrate) {
    case 0:
      // Same scaling as setEndLength, applied to FRAMELENGTH: len 50 gives 92 at baudrate 0 and
      // 367 at baudrate 3.
      FrameConfig.FRAMELENGTH = (len * 184/100);
      break;
    case 3:
      FrameConfig.FRAMELENGTH = (len* 735/100);
    }
  }

  public static void setTimeOut(int timeout) {
    Logger.debug("DovilaApi", " call setTimeOut(" + timeout + ")");
    AudioConfig.timeout = timeout;
  }

  public static int transCommand(byte[] cmd, int cmdLen, byte[] res)
  {
    Logger.debug("DovilaApi", " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
    // Validates against baudrate 0 with a 3000 ms timeout.
    return transCommand(cmd, cmdLen, res, 0, 3000L);
  }

  public static int transCommand(byte[] cmd, int cmdLen, byte[] res, int br)
  {
    return transCommand(cmd, cmdLen, res, br, 3000L);
  }

  /**
   * The br argument is only checked against sampleRate here; the session call uses the stored
   * baudrate and 3000. Readiness is checked first, so an unready SDK returns its status code
   * before -5 can be returned.
   */
  private static synchronized int transCommand(byte[] cmd, int cmdLen, byte[] res, int br, long timeout)
  {
    Logger.debug("DovilaApi", " call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
    if (!isReady()) {
      return status;
    }
    if (!isValidConfig(sampleRate, br)) {
      return -5;
    }
    Logger.debug("DovilaApi", "send->" + ByteUtil.toHex(cmd, cmd.length));
    int i = session.sendCommand(cmd, cmdLen, res, baudrate, 3000);
    Logger.debug("DovilaApi", "receive->" + ByteUtil.toHex(res, i));
    return i;
  }

  public static void uninitAudio() {
    Logger.debug("DovilaApi", " call uninitAudio()");
    if (sdkInitialized) {
      Logger.debug("DovilaApi", "Do uninitSDK!");
      AudioUtils.stopAudio();
      // retryCount is cleared and lastResetTime is set to one timeout before now, so the next
      // start sees the timeout as already elapsed.
      session.retryCount = 0;
      AudioUtils.lastResetTime = (SystemClock.elapsedRealtime() - AudioConfig.timeout);
      status = -4;
    }
  }
}
