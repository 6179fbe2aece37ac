/*
 * Configures the audio driver behind DovilaApi from per-device XML settings for two device ids, 0
 * and 3, each with its own asset file and cached MobileConfig. configureDevice probes id 3 first
 * and may fall back to id 0. autoConfig and autoConfigBasic apply a cached or freshly parsed
 * config, and loadConfigFromString swaps in a config given as a string. Applying a config runs a
 * fixed chain of setters: the value "n" means skip, and the first failing setter ends the chain
 * with -1. Each setter calls DovilaApi or, after setDelegate, the same-named static method of the
 * delegate class through reflection. All state lives in static fields shared by every call.
 */
package com.cylalix.audio.config.V;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.V.DovilaApi;
import com.cylalix.audio.driver.core.V.util.AudioConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Every member is static, so the class is used without an instance, and nothing here overrides an
 * Activity callback.
 */
public class DovilaConfig extends Activity {
  public static final int SUCCESS = 1;
  /**
   * Returned by autoConfig and autoConfigBasic for a device id other than 0 or 3.
   */
  private static final int ERROR_INVALID_DEVICE = -2;
  private static final int ERROR_FAILURE = -1;
  /**
   * Returned when no config could be applied; configureDevice writes the literal 2 for the same
   * case.
   */
  private static final int ERROR_DEFAULT = 2;
  private static final boolean DEBUG_ENABLED = false;
  private static final boolean FLAG_ENABLED = true;
  /**
   * When true, every apply method calls delegateClass reflectively instead of DovilaApi;
   * setDelegate sets it and resetDelegate clears it.
   */
  private static boolean useCustomDelegate = false;
  /**
   * Device ids accepted by loadConfig, autoConfig and the other selectors; any other id is ignored
   * or rejected.
   */
  private static final int DEVICE_3675 = 0;
  private static final int DEVICE_14700 = 3;
  private static Class delegateClass = null;
  /**
   * -1 until doConfig completes, then 1; getConfigValues returns null while it is -1.
   * applyBasicConfig never sets it.
   */
  private static int lastConfigState = -1;
  /**
   * Id of the last selected device; getConfigValues reads the 3675 asset when it is 0 and the
   * 14700 asset for any other value.
   */
  private static int currentDevice = 0;
  /**
   * Last config parsed for each device. loadConfig and loadConfigFromString overwrite it, and
   * autoConfig uses it before reading assets.
   */
  private static MobileConfig cachedConfig3675 = null;
  private static MobileConfig cachedConfig14700 = null;
  private static final String CONFIG_3675_PATH = "V/mobileConfig3675.xml";
  private static final String CONFIG_14700_PATH = "V/mobileConfig14700.xml";

  /**
   * Probes device 3 first: its config sets the sample rate (44100 when "n"), and if changeBaudrate
   * succeeds, doConfig's result is returned. Device 0 is tried next only when device 3's
   * support_3675_only is "s" and device 0 has a numeric sample rate. If neither switches baud
   * rate, the SDK is left initialized for device 3 at 44100 and 2 is returned. Non-numeric values
   * throw NumberFormatException to the caller.
   */
  public static int configureDevice(Context context)
  throws IOException, ParserConfigurationException, SAXException {
    String model = Build.MODEL;
    MobileConfig paramMobileConfig_14700 = loadConfig(DEVICE_14700, context);
    boolean bool;
    if (paramMobileConfig_14700 != null) {
      // Lowercasing first means "S" also enables the device 0 fallback; a null config skips this
      // and leaves the fallback off.
      bool = "s".equals(paramMobileConfig_14700.get_support_3675_only().toLowerCase());
      int sampleRate = !"n".equals(paramMobileConfig_14700.getSampleRate()) ? Integer.valueOf(paramMobileConfig_14700.getSampleRate()).intValue() // 采样率
          : 44100;
      DovilaApi.initSDK(DEVICE_14700, sampleRate);
      if (DovilaApi.changeBaudrate(DEVICE_14700)) {                                                  // 更改波特率, 配置设备
        currentDevice = DEVICE_14700;
        return doConfig(paramMobileConfig_14700);
      }
    } else {
      bool = false;
    }
    // Device 0's asset is parsed and cached even when the fallback is not enabled.
    MobileConfig paramMobileConfig_3675 = loadConfig(DEVICE_3675, context);
    if ((bool) && (paramMobileConfig_3675 != null) && (!"n".equals(paramMobileConfig_3675.getSampleRate())))
    {
      DovilaApi.initSDK(DEVICE_3675, Integer.valueOf(paramMobileConfig_3675.getSampleRate())
          .intValue());
      if (DovilaApi.changeBaudrate(DEVICE_3675)) {
        currentDevice = DEVICE_3675;
        return doConfig(paramMobileConfig_3675);
      }
    }
    // Example: device 3 has rate "n", so it is initialized at 44100, and its baud change fails
    // with the flag off; the SDK is reinitialized the same way and 2 is returned.
    DovilaApi.initSDK(DEVICE_14700, 44100);
    lastConfigState = -1;
    return 2;
  }

  /**
   * Uses doConfig's order and skip rule but leaves out the response delay fir step and the two
   * closing command passes. It returns -1 at the first setter that fails and 1 otherwise, and
   * leaves lastConfigState unchanged. A non-numeric value throws NumberFormatException out of this
   * method.
   */
  protected static int applyBasicConfig(MobileConfig mobileConfig)
  {
    int amplitude = -1;
    if ((!mobileConfig.getMinAmplitude().equals("n")) && (!applyMinAmplitude(
        Integer.valueOf(mobileConfig.getMinAmplitude()).intValue()))) {
      return amplitude;
    }
    if ((!mobileConfig.getPCMBuffer().equals("n")) && (!applyPcmBuffer(
        Integer.valueOf(mobileConfig.getPCMBuffer())))) {
      return amplitude;
    }
    if ((!mobileConfig.getSampleRate().equals("n")) && (!applySampleRate(Integer.valueOf(mobileConfig.getSampleRate())))) {
      return amplitude;
    }
    if ((!mobileConfig.getTimeout().equals("n")) && (!applyTimeout(Integer.valueOf(mobileConfig.getTimeout())))) {
      return amplitude;
    }
    if ((!mobileConfig.getPlayDelay().equals("n")) && (!applyPlayDelay(Integer.valueOf(mobileConfig.getPlayDelay()))))
    {
      return amplitude;
    }
    if ((!mobileConfig.getInitTrackArgs().equals("n")) && (!applyInitTrackArgs(Integer.valueOf(mobileConfig.getInitTrackArgs()))))
    {
      return amplitude;
    }
    if ((!mobileConfig.getMaxAmplitude().equals("n")) && (!applyMaxAmplitude(Integer.valueOf(mobileConfig.getMaxAmplitude()))))
    {
      return amplitude;
    }
    if ((!mobileConfig.getPreLength().equals("n")) && (!applyPreLength(Integer.valueOf(mobileConfig.getPreLength()))))
    {
      return amplitude;
    }
    if ((!mobileConfig.getEndLength().equals("n")) && (!applyEndLength(Integer.valueOf(mobileConfig.getEndLength()))))
    {
      return amplitude;
    }
    amplitude = 1;
    return amplitude;
  }

  /**
   * Parses the asset file for the id on every call with a fresh SAX reader and handler, and stores
   * the result in that id's cache before returning it. Any other id logs and returns null without
   * touching either cache. A missing asset or bad XML throws IOException or SAXException.
   */
  public static MobileConfig loadConfig(int deviceType, Context context)
  throws IOException,
  ParserConfigurationException,
  SAXException
  {
    MobileConfig mobileConfig = null;
    AssetManager assets = context.getAssets();
    if (deviceType == DEVICE_3675)
    {
      XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
      MobileConfigHandler configHandler = new MobileConfigHandler();
      xmlReader.setContentHandler(configHandler);
      InputSource inputSource = new InputSource(assets.open(CONFIG_3675_PATH));
      xmlReader.parse(inputSource);

      mobileConfig = configHandler.getConfig();
      cachedConfig3675 = mobileConfig;
    }
    else if (deviceType == DEVICE_14700)
    {
      XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
      MobileConfigHandler configHandler = new MobileConfigHandler();
      xmlReader.setContentHandler(configHandler);
      InputSource inputSource = new InputSource(assets.open(CONFIG_14700_PATH));
      xmlReader.parse(inputSource);

      mobileConfig = configHandler.getConfig();
      cachedConfig14700 = mobileConfig;
    }
    else
    {
      Log.d(DovilaConfig.class.getSimpleName(),"getConfigInfo finish...");
    }
    return mobileConfig;
  }

  /**
   * Returns every apply method to direct DovilaApi calls.
   */
  public static void resetDelegate()
  {
    useCustomDelegate = false;
    delegateClass = null;
  }

  /**
   * The class must itself declare, not inherit, static methods named like the DovilaApi calls with
   * matching parameter types. getDeclaredMethod sees only declared methods, and invoke passes the
   * Class object as receiver, which is ignored only for static methods. A missing method makes
   * that setter return false.
   */
  public static void setDelegate(Class delegate)
  {
    useCustomDelegate = true;
    delegateClass = delegate;
  }

  /**
   * The given XML is parsed as the config for deviceType, and deviceType becomes the current device
   * even when it matches neither id; the parsed config is then dropped. When the config's
   * immediate value is exactly "true", it is applied at once through autoConfig, and that result
   * is discarded.
   */
  public static void loadConfigFromString(String configXml, int deviceType, Context context)
  throws IOException,
  ParserConfigurationException,
  SAXException
  {
    InputSource inputSource = new InputSource(new StringReader(configXml));
    XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
    MobileConfigHandler configHandler = new MobileConfigHandler();
    xmlReader.setContentHandler(configHandler);
    // external entities in the given XML resolve to nothing
    xmlReader.setEntityResolver(new EntityResolver() {
      @Override
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });

    xmlReader.parse(inputSource);

    currentDevice = deviceType;
    if (deviceType == DEVICE_3675)
    {
      cachedConfig3675 = configHandler.getConfig();
      if ((cachedConfig3675 != null)
          && (cachedConfig3675.getImmediate().equals("true"))) {
        // autoConfig finds the config just cached, so the asset file is not read here.
        autoConfig(deviceType, context);
      }
    }
    else if (deviceType == DEVICE_14700)
    {
      cachedConfig14700 = configHandler.getConfig();
      if ((cachedConfig14700 != null)
          && (cachedConfig14700.getImmediate().equals("true"))) {
        autoConfig(deviceType, context);
      }
    }
  }

  /**
   * Writes a 7-byte frame into command: F0 C6 00, the addr byte, a length byte of 2, then value as
   * two big-endian bytes. Example: 300 gives 01 2C and 200 gives 00 C8. Only the low 16 bits are
   * kept, so 70000 gives 11 70. command must hold at least 7 bytes.
   */
  private static void fillResponseDelayCommand(byte[] command, int addr, int value)
  {
    command[0] = -16;                  // 命令前缀 命令头
    command[1] = -58;                  // C6
    command[2] = 0;
    command[3] = ((byte)addr);
    command[4] = 2;
    // Values below 255, negatives included, keep only their low byte with 00 above it; 255 takes
    // the else branch and still yields 00 FF.
    if (value < 255)                        // < 0xFF
    {
      command[5] = 0;
      command[6] = ((byte)value);
    }
    else
    {
      command[5] = ((byte)(value >> 8 & 0xFF));

      command[6] = ((byte)(value & 0xFF));
    }
  }

  /**
   * Prints 0 and touches none of the static state.
   */
  public static void main(String[] args)
  {
    System.out.print(0);
  }

  /**
   * Same layout as buildResponseDelayCommand with C7 as the second byte and addr 0, returned in a
   * new 7-byte array. Example: 500 gives F0 C7 00 00 02 01 F4.
   */
  public static byte[] buildResponsePreLengthCommand(int value) {
    byte[] commandBytes = new byte[7];
    commandBytes[0] = -16;               // F0
    commandBytes[1] = -57;               // C7
    commandBytes[2] = 0;
    commandBytes[3] = 0;
    commandBytes[4] = 2;
    if (value < 255)
    {
      commandBytes[5] = 0;
      commandBytes[6] = ((byte)value);
    }
    else
    {
      commandBytes[5] = ((byte)(value >> 8 & 0xFF));

      commandBytes[6] = ((byte)(value & 0xFF));
    }
    return commandBytes;
  }

  /**
   * Frames payload as F0 C3 00 00, a one-byte length, then the payload bytes. Example: {0x01,
   * 0x02} gives F0 C3 00 00 02 01 02. The length byte keeps only the low 8 bits, so a 300-byte
   * payload is tagged 0x2C, and an empty payload gives a 5-byte frame.
   */
  public static byte[] wrapCommand(byte[] payload)
  {
    int payloadLength = payload.length;
    byte[] arrayOfByte = new byte[payloadLength + 5];
    arrayOfByte[0] = -16;
    arrayOfByte[1] = -61;
    arrayOfByte[2] = 0;
    arrayOfByte[3] = 0;
    arrayOfByte[4] = ((byte)payload.length);
    for (int i = 0; i < payload.length; i++) {
      arrayOfByte[(i + 5)] = payload[i];
    }
    return arrayOfByte;
  }

  /**
   * Picks the cached config for id 0 or 3, parsing the asset only when the cache is empty, and
   * runs doConfig under a 1000 ms timeout. Returns doConfig's 1 or -1, -2 for an unknown id, or 2
   * when no config exists or doConfig throws, for example NumberFormatException from a non-numeric
   * value. Parse errors from loadConfig happen before the try and reach the caller.
   */
  public static int autoConfig(int deviceType, Context context) throws IOException, ParserConfigurationException, SAXException {
    MobileConfig mobileConfig;
    if (deviceType == DEVICE_3675) {
      Log.d("DovilaConfig", "autoConfig 3675!");
      mobileConfig = cachedConfig3675;
      if (mobileConfig == null) {
        mobileConfig = loadConfig(deviceType, context);
      }
    } else {
      if (deviceType != DEVICE_14700) {
        lastConfigState = -1;
        return ERROR_INVALID_DEVICE;
      }
      Log.d("DovilaConfig", "autoConfig 14700!");
      mobileConfig = cachedConfig14700;
      if (mobileConfig == null) {
        mobileConfig = loadConfig(deviceType, context);
      }
    }
    currentDevice = deviceType;
    // The 1000 ms timeout covers only the configuration exchange. The finally block sets 3000
    // after doConfig has run, unless the config applied its own timeout.
    DovilaApi.setTimeOut(1000);
    try {
      if (mobileConfig != null) {
        // A -1 from doConfig is returned as is and leaves lastConfigState at its previous value.
        int sample = doConfig(mobileConfig);
        return sample;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (AudioConfig.timeout == 1000) DovilaApi.setTimeOut(3000);
    }
    // Reached when the config is null or doConfig threw.
    lastConfigState = -1;
    return ERROR_DEFAULT;
  }

  /**
   * Builds the same frame as fillResponseDelayCommand with addr 0, in a new array. Example: 1000
   * gives F0 C6 00 00 02 03 E8.
   */
  public static byte[] buildResponseDelayCommand(int value)
  {
    byte[] arrayOfByte = new byte[7];
    arrayOfByte[0] = -16;                 // 0xF0
    arrayOfByte[1] = -58;                 // 0xC6
    arrayOfByte[2] = 0;
    arrayOfByte[3] = 0;
    arrayOfByte[4] = 2;
    if (value < 255)
    {
      arrayOfByte[5] = 0;
      arrayOfByte[6] = ((byte)value);
    }
    else
    {
      arrayOfByte[5] = ((byte)(value >> 8 & 0xFF));

      arrayOfByte[6] = ((byte)(value & 0xFF));
    }
    return arrayOfByte;
  }

  /**
   * Returns null until a full doConfig has set lastConfigState to 1. Otherwise it re-parses the
   * current device's asset instead of using the cache, so values given through
   * loadConfigFromString are not shown, and that device's cache is overwritten with the asset
   * values.
   */
  public static String[] getConfigValues(Context context) throws IOException, ParserConfigurationException, SAXException {
    String[] stringList = null;
    if (lastConfigState != -1) {
      MobileConfig mobileConfig;
      if (currentDevice == DEVICE_3675) {
        mobileConfig = loadConfig(DEVICE_3675, context);
        // Eight values in fixed order: min amplitude, PCM buffer, sample rate, response delay fir,
        // timeout, play delay, init track args, max amplitude. Pre length, end length, response
        // delay and response pre length are left out.
        return new String[] { mobileConfig.getMinAmplitude(), mobileConfig.getPCMBuffer(),
            mobileConfig.getSampleRate(), mobileConfig.getResponseDelayFir(), mobileConfig.getTimeout(),
            mobileConfig.getPlayDelay(), mobileConfig.getInitTrackArgs(),
            mobileConfig.getMaxAmplitude()
        };
      }
      mobileConfig = loadConfig(DEVICE_14700, context);

      stringList = new String[] { mobileConfig.getMinAmplitude(), mobileConfig.getPCMBuffer(),
          mobileConfig.getSampleRate(), mobileConfig.getResponseDelayFir(), mobileConfig.getTimeout(),
          mobileConfig.getPlayDelay(), mobileConfig.getInitTrackArgs(), mobileConfig.getMaxAmplitude()
      };
    }
    return stringList;
  }

  /**
   * Same selection, timeout handling and error codes as autoConfig, but it applies
   * applyBasicConfig. No transCommand frames are sent, and a success returns 1 without setting
   * lastConfigState.
   */
  public static int autoConfigBasic(int deviceType, Context context)
  throws IOException, ParserConfigurationException, SAXException {
    MobileConfig mobileConfig;
    if (deviceType == DEVICE_3675) {
      Log.d("DovilaConfig", "autoConfig 3675!");
      mobileConfig = cachedConfig3675;
      if (mobileConfig == null) {
        mobileConfig = loadConfig(deviceType, context);
      }
    } else {
      if (deviceType != DEVICE_14700) {
        lastConfigState = -1;
        return ERROR_INVALID_DEVICE;
      }
      Log.d("DovilaConfig", "autoConfig 14700!");
      mobileConfig = cachedConfig14700;
      if (mobileConfig == null) {
        mobileConfig = loadConfig(deviceType, context);
      }
    }
    currentDevice = deviceType;

    DovilaApi.setTimeOut(1000);       // 设置超时
    try {
      if (mobileConfig != null) {
        int sample = applyBasicConfig(mobileConfig);
        return sample;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (AudioConfig.timeout == 1000) DovilaApi.setTimeOut(3000);
    }
    lastConfigState = -1;
    return ERROR_DEFAULT;
  }

  /**
   * Always reads the device 0 asset, whatever currentDevice is, and leaves the caches alone.
   * Concatenation turns the summary into a String, giving "null" when it is null.
   */
  public static String getConfigSummary(Context context)
  throws IOException, ParserConfigurationException, SAXException
  {
    AssetManager assetManager = context.getAssets();
    XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
    MobileConfigHandler configHandler = new MobileConfigHandler();
    xmlReader.setContentHandler(configHandler);
    InputSource inputSource = new InputSource(assetManager.open(CONFIG_3675_PATH));
    xmlReader.parse(inputSource);
    return "" + configHandler.getSummary();
  }

  /**
   * Returns true unless the call throws; DovilaApi's own result is not checked. On the delegate
   * path, a missing method, an access failure or an exception inside the method all reach the
   * catch and give false.
   */
  private static boolean applyMinAmplitude(int amplitude) // 设置音频驱动 门限值
  {

    try
    {
      if (!useCustomDelegate)
      {
        DovilaApi.setMinAvailableAmplitude(amplitude);
      }
      else if (useCustomDelegate) {
        delegateClass.getDeclaredMethod("setMinAvailableAmplitude", new Class[] { Integer.TYPE }).invoke(delegateClass, new Object[] { Integer.valueOf(amplitude) });
      }
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * The driver is closed and reopened right after the new buffer size is set, in that order. If
   * reopening throws after uninitAudio has run, false is returned and doConfig stops at this step.
   */
  private static boolean applyPcmBuffer(int bufferSize) // 复位音频驱动、设置音频缓冲区
  {
    try
    {
      if (!useCustomDelegate)
      {
        DovilaApi.setInitBufferArgs(bufferSize); // 设置出入缓存区

        DovilaApi.uninitAudio();               // 复位音频驱动
        DovilaApi.initAudio();                 // 重新打开音频驱动
      }
      else if (useCustomDelegate) {
        delegateClass.getDeclaredMethod("setInitBufferArgs", new Class[] { Integer.TYPE }).invoke(delegateClass, new Object[] { Integer.valueOf(bufferSize) });
        delegateClass.getDeclaredMethod("uninitAudio", new Class[0]).invoke(delegateClass, new Object[0]);
        delegateClass.getDeclaredMethod("initAudio", new Class[0]).invoke(delegateClass, new Object[0]);
      }
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Applies up to ten settings in a fixed order, skipping any set to "n", and returns -1 at the
   * first setter that fails without undoing earlier ones. After all pass, the response delay and
   * response pre length frames are each sent twice with results ignored, lastConfigState becomes 1
   * and 1 is returned. Non-numeric values throw NumberFormatException to the caller.
   */
  protected static int doConfig(MobileConfig mobileConfig) {
    int amplitude = -1;

    if ((!mobileConfig.getMinAmplitude().equals("n")) && (!applyMinAmplitude(Integer.valueOf(mobileConfig.getMinAmplitude()).intValue()))) { // setMinAvailableAmplitude(int)
      return amplitude;
    }
    if ((!mobileConfig.getPCMBuffer().equals("n")) && (!applyPcmBuffer(Integer.valueOf(mobileConfig.getPCMBuffer())))) { // setInitBufferArgs(int)
      return amplitude;
    }
    if ((!mobileConfig.getSampleRate().equals("n")) && (!applySampleRate(Integer.valueOf(mobileConfig.getSampleRate())))) { // changeSampleRate
      return amplitude;
    }
    // Unlike the plain setters, this step fails when transCommand returns 0 or less. It runs
    // before the timeout step, so under autoConfig it uses the 1000 ms timeout.
    if ((!mobileConfig.getResponseDelayFir().equals("n")) && (!applyResponseDelay(Integer.valueOf(mobileConfig.getResponseDelayFir())))) { // 响应“时延”delay setResponseDelay
      return amplitude;
    }
    // From here on, transfers use the config's own timeout instead of the value set by the caller.
    if ((!mobileConfig.getTimeout().equals("n")) && (!applyTimeout(Integer.valueOf(mobileConfig.getTimeout())))) { // setTimeOut(int)
      return amplitude;
    }
    if ((!mobileConfig.getPlayDelay().equals("n")) && (!applyPlayDelay(Integer.valueOf(mobileConfig.getPlayDelay())))) { // 放音 “延迟” setPlayDelay
      return amplitude;
    }
    if ((!mobileConfig.getInitTrackArgs().equals("n")) && (!applyInitTrackArgs(Integer.valueOf(mobileConfig.getInitTrackArgs())))) { // setInitTrackBufferArgs(int)
      return amplitude;
    }
    if ((!mobileConfig.getMaxAmplitude().equals("n")) && (!applyMaxAmplitude(Integer.valueOf(mobileConfig.getMaxAmplitude())))) { // 电平 setMaxAmplitude(int)
      return amplitude;
    }
    if ((!mobileConfig.getPreLength().equals("n")) && (!applyPreLength(Integer.valueOf(mobileConfig.getPreLength())))) { // 发前音长度 setPreLength(int)
      return amplitude;
    }
    if ((!mobileConfig.getEndLength().equals("n")) && (!applyEndLength(Integer.valueOf(mobileConfig.getEndLength())))) { // 发后音长度 setEndLength(int)
      return amplitude;
    }
    wrapCommand(new byte[0]);
    // Each frame is sent twice; a failed send here does not change the result.
    for (int i = 0; i < 2; i++)
    {
      if (!mobileConfig.getResponseDelay().equals("n"))
        applyResponseDelay(Integer.valueOf(mobileConfig.getResponseDelay())); // 响应“时延” C6 xxxx
      if (!mobileConfig.getResponsePreLength().equals("n")) // response pre length
        applyResponsePreLength(Integer.valueOf(mobileConfig.getResponsePreLength())); // C7
    }
    lastConfigState = 1;
    return 1;
  }

  /**
   * Same pattern as applyMinAmplitude, for changeSampleRate; a true result only means no exception
   * was thrown.
   */
  private static boolean applySampleRate(int sampleRate) // 调整采样率 changeSampleRate
  {

    try
    {
      if (!useCustomDelegate)
      {
        DovilaApi.changeSampleRate(sampleRate);
      }
      else if (useCustomDelegate) {
        delegateClass.getDeclaredMethod("changeSampleRate", new Class[] { Integer.TYPE }).invoke(delegateClass, new Object[] { Integer.valueOf(sampleRate) });
      }
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Sends one F0 C6 frame with addr 0 through transCommand with a 7-byte receive buffer and
   * succeeds only when transCommand returns a positive value. Any exception, including a
   * ClassCastException when the delegate's transCommand does not return an int, gives false.
   */
  private static boolean applyResponseDelay(int delay) // setResponseDelay
  {
    int i = 0;
    System.out.println("call setResponseDelay(" + delay + ")");
    try
    {
      byte[] commandArray1 = new byte[7];
      byte[] commandArray2 = new byte[7];
      fillResponseDelayCommand(commandArray1, 0, delay);          // C6 xxxx

      if (!useCustomDelegate)
      {
        i = DovilaApi.transCommand(commandArray1, commandArray1.length, commandArray2);
      }
      else if (useCustomDelegate) {
        i = ((Integer)
            delegateClass.getDeclaredMethod("transCommand", new Class[] { byte[].class, Integer.TYPE, byte[].class })
        .invoke(delegateClass, new Object[] { commandArray1, Integer.valueOf(commandArray1.length), commandArray2 })).intValue();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
    return i > 0;
  }

  /**
   * This is the step that replaces the 1000 ms timeout set by autoConfig and autoConfigBasic.
   */
  private static boolean applyTimeout(int timeout) // setTimeOut
  {
    try
    {
      if (!useCustomDelegate)
      {
        DovilaApi.setTimeOut(timeout);
      }
      else if (useCustomDelegate) {
        delegateClass.getDeclaredMethod("setTimeOut", new Class[] { Integer.TYPE }).invoke(delegateClass, new Object[] { Integer.valueOf(timeout) });
      }
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Parses the asset for id 0 or 3 and returns the handler's list; other ids log and return null.
   * Unlike loadConfig, it leaves the caches unchanged.
   */
  public static List getAllConfigInfo(int deviceType, Context context) throws IOException, ParserConfigurationException, SAXException
  {
    List list = null;
    MobileConfigHandler modileConfigHandler = null;

    AssetManager assetManager = context.getAssets();

    if (deviceType == DEVICE_3675) {
      XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
      modileConfigHandler = new MobileConfigHandler();
      xmlReader.setContentHandler(modileConfigHandler);
      InputSource inputSource = new InputSource(assetManager.open(CONFIG_3675_PATH));
      xmlReader.parse(inputSource);
      list = modileConfigHandler.getConfigList();
    } else if (deviceType == DEVICE_14700) {
      XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
      modileConfigHandler = new MobileConfigHandler();
      xmlReader.setContentHandler(modileConfigHandler);
      InputSource inputSource = new InputSource(assetManager.open(CONFIG_14700_PATH));
      xmlReader.parse(inputSource);
      list = modileConfigHandler.getConfigList();
    } else {
      Log.d("DovilaConfig", "getConfigInfo finish...");
    }

    return list;
  }

  /**
   * Returns a fixed string that is not read from the config files.
   */
  public static String getVersion()
  {
    return "V1.00.00.B1172";

  }

  /**
   * Same pattern as applyMinAmplitude, for setPlayDelay.
   */
  private static boolean applyPlayDelay(int delay)  // setPlayDelay(int delay)
  {
    try
    {
      if (!useCustomDelegate)
      {
        DovilaApi.setPlayDelay(delay);
      }
      else if (useCustomDelegate) {
        delegateClass.getDeclaredMethod("setPlayDelay", new Class[] { Integer.TYPE }).invoke(delegateClass, new Object[] { Integer.valueOf(delay) });
      }
      return true;
    }

    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Like applyPcmBuffer, sets the track buffer size and then closes and reopens the driver, so a
   * config with both values reopens it twice.
   */
  private static boolean applyInitTrackArgs(int bufferSize) // setInitTrackBufferArgs(int)
  {
    try
    {
      if (!useCustomDelegate)
      {
        DovilaApi.setInitTrackBufferArgs(bufferSize);
        DovilaApi.uninitAudio();
        DovilaApi.initAudio();
      }
      else if (useCustomDelegate) {
        delegateClass.getDeclaredMethod("setInitTrackBufferArgs", new Class[] { Integer.TYPE }).invoke(delegateClass, new Object[] { Integer.valueOf(bufferSize) });
        delegateClass.getDeclaredMethod("uninitAudio", new Class[0]).invoke(delegateClass, new Object[0]);
        delegateClass.getDeclaredMethod("initAudio", new Class[0]).invoke(delegateClass, new Object[0]);
      }
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Same pattern as applyMinAmplitude, for setMaxAmplitude.
   */
  private static boolean applyMaxAmplitude(int amplitude)          // 放音电平 setMaxAmplitude(int)
  {
    try
    {
      if (!useCustomDelegate)
      {
        DovilaApi.setMaxAmplitude(amplitude);
      }
      else if (useCustomDelegate) {
        delegateClass.getDeclaredMethod("setMaxAmplitude", new Class[] { Integer.TYPE }).invoke(delegateClass, new Object[] { Integer.valueOf(amplitude) });
      }
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Same pattern as applyMinAmplitude, for setPreLength.
   */
  private static boolean applyPreLength(int preLength) // 放音前时长setPreLength(int)
  {
    try
    {
      if (!useCustomDelegate)
      {
        DovilaApi.setPreLength(preLength);
      }
      else if (useCustomDelegate) {
        delegateClass.getDeclaredMethod("setPreLength", new Class[] { Integer.TYPE }).invoke(delegateClass, new Object[] { Integer.valueOf(preLength) });
      }
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Same pattern as applyMinAmplitude, for setEndLength; this is the last setter in both chains.
   */
  private static boolean applyEndLength(int endLength) // 放音后时长setEndLength(int)
  {
    try
    {
      if (!useCustomDelegate)
      {
        DovilaApi.setEndLength(endLength);
      }
      else if (useCustomDelegate) {
        delegateClass.getDeclaredMethod("setEndLength", new Class[] { Integer.TYPE }).invoke(delegateClass, new Object[] { Integer.valueOf(endLength) });
      }
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Sends the F0 C7 frame from buildResponsePreLengthCommand with a 260-byte receive buffer,
   * larger than the 7 bytes applyResponseDelay uses. It returns true only when transCommand
   * returns a positive value and false on any exception.
   */
  private static boolean applyResponsePreLength(int preLength){ // setResponsePreLength
     System.out.println("call setResponsePreLength(" + preLength + ")");

     byte[] recvArrayOfByte = new byte[260];
     byte[] commandArray = buildResponsePreLengthCommand(preLength);
     int i = 0;

     try {
       if (!useCustomDelegate) {
         i = DovilaApi.transCommand(commandArray, commandArray.length, recvArrayOfByte);            // 发送指令 C7
       } else if (useCustomDelegate) {
         i = ((Integer) delegateClass.getDeclaredMethod("transCommand", new Class[] { byte[].class, Integer.TYPE, byte[].class }).invoke(delegateClass, new Object[] { commandArray, Integer.valueOf(commandArray.length), recvArrayOfByte })).intValue();
       }
     }
     catch (Exception e) {
       e.printStackTrace();
       return false;
     }

     return i > 0;
   }
}
