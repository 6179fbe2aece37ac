/*
 * Reads per-handset audio tuning values from XML assets, one file for mode 0 and one for mode 3,
 * into MobileConfig objects via a SAX handler, and pushes each value into the audio driver. Each
 * value goes either through direct DovilaApi calls or, after setReflectTarget, through same-named
 * methods invoked by reflection on the given class. configureDevice tries mode 3 first and may
 * fall back to mode 0, while autoConfigFull and autoConfigBasic apply a cached or freshly loaded
 * config for a caller-chosen mode. All state is static and shared by every caller: cached configs,
 * currentMode, lastResult and the reflection switch. Settings are applied in a fixed order; a
 * value of "n" skips that setting, and the first failing step stops the sequence with -1.
 */
package com.cylalix.audio.config.IV;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.IV.DovilaApi;
import com.cylalix.audio.driver.core.IV.util.Config;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DovilaConfig extends Activity {
    /**
     * The only public result code; doConfig returns it and also stores it in lastResult.
     */
    public static final int SUCCESS = 1;
    /**
     * Returned by autoConfigFull and autoConfigBasic for a mode other than 0 or 3, without
     * touching currentMode or the cache.
     */
    private static final int ERROR_INVALID_MODE = -2;
    /**
     * Stored in lastResult after any failed attempt; doConfig and applyBasicConfig return the same
     * value -1 as a literal.
     */
    private static final int ERROR_FAILED = -1;
    /**
     * Returned when no config could be applied, whether it was missing, failed to switch mode, or
     * threw during application.
     */
    private static final int ERROR_NO_CONFIG = 2;
    /**
     * Used both as the boolean results of the apply and send methods and as the value of
     * useReflection.
     */
    private static final boolean FLAG_OFF = false;
    private static final boolean FLAG_ON = true;
    /**
     * Starts failed, becomes SUCCESS only in doConfig, and is reset on failure paths;
     * getConfigValues returns null while it holds ERROR_FAILED.
     */
    private static int lastResult = ERROR_FAILED;
    /**
     * When on, every apply and send method looks up its driver method by name on reflectTarget
     * instead of calling DovilaApi directly.
     */
    private static boolean useReflection = FLAG_OFF;
    private static Class reflectTarget = null;
    /**
     * The mode values are passed unchanged to DovilaApi.initSDK and changeBaudrate, and also
     * select which asset file is parsed.
     */
    private static final int MODE_3675 = 0;
    private static final int MODE_14700 = 3;
    /**
     * Last mode selected; getConfigValues rereads the mode-0 file only when this is 0 and the
     * mode-3 file otherwise.
     */
    private static int currentMode = 0;
    /**
     * Per-mode cache filled by loadConfig and loadConfigFromString; the autoConfig methods read
     * the asset only when their slot is still null.
     */
    private static MobileConfig config3675 = null;
    private static MobileConfig config14700 = null;
    private static final String CONFIG_3675_PATH = "IV/mobileConfig3675.xml";
    private static final String CONFIG_14700_PATH = "IV/mobileConfig14700.xml";

    /**
     * 配置音频设备，先尝试14700模式，必要时再尝试3675模式
     *
     * @param context 应用程序上下文
     * @return 配置结果
     * @throws IOException                    IO异常
     * @throws ParserConfigurationException   配置解析异常
     * @throws SAXException                   SAX异常
     */
    public static int configureDevice(Context context) throws IOException, ParserConfigurationException, SAXException {
        boolean is14700Available = FLAG_OFF;
        String model = Build.MODEL;

        // Mode 3 is tried first. The sample rate defaults to 44100 unless the file gives a number,
        // so "48000" leads to initSDK(3, 48000). If changeBaudrate succeeds, the doConfig result
        // is returned at once and mode 0 is never tried.
        MobileConfig hdConfig = loadConfig(MODE_14700, context);
        if (hdConfig != null) {
            // The flag becomes true only when the lowercased value is exactly "s". If the mode-3
            // file failed to load, it stays false and the mode-0 branch below is skipped.
            is14700Available = "s".equals(hdConfig.get_support_3675_only().toLowerCase());
            int sampleRate = 44100;
            if (!"n".equals(hdConfig.getSampleRate())) {
                // A value other than "n" that is not a number throws NumberFormatException, which
                // is not caught here and leaves the method.
                sampleRate = Integer.valueOf(hdConfig.getSampleRate());
            }
            DovilaApi.initSDK(MODE_14700, sampleRate);
            if (DovilaApi.changeBaudrate(MODE_14700)) {
                currentMode = MODE_14700;
                return doConfig(hdConfig);
            }
        }

        MobileConfig normalConfig = null;
        normalConfig = loadConfig(MODE_3675, context);
        // Unlike the mode-3 attempt there is no 44100 default: mode 0 is tried only with a numeric
        // sample rate from its own file.
        if (is14700Available && normalConfig != null && !"n".equals(normalConfig.getSampleRate())) {
            DovilaApi.initSDK(MODE_3675, Integer.valueOf(normalConfig.getSampleRate()));
            if (DovilaApi.changeBaudrate(MODE_3675)) {
                currentMode = MODE_3675;
                return doConfig(normalConfig);
            }
        }
        // When neither mode switched, the SDK is reinitialised in mode 3 at 44100 before the
        // no-config code is returned.
        DovilaApi.initSDK(MODE_14700, 44100);
        lastResult = ERROR_FAILED;
        return ERROR_NO_CONFIG;
    }

    /**
     * Runs the same sequence as doConfig but without either response-delay command. It returns 1
     * on success and never writes lastResult. A failing step returns -1 and leaves the earlier
     * settings in place.
     */
    protected static int applyBasicConfig(MobileConfig config) {

        if (!config.getMinAmplitude().equals("n") && !applyMinAmplitude(Integer.valueOf(config.getMinAmplitude()))) {
            return -1;
        }
        if (!config.getPCMBuffer().equals("n") && !applyPcmBuffer(Integer.valueOf(config.getPCMBuffer()))) {
            return -1;
        }
        if (!config.getSampleRate().equals("n") && !applySampleRate(Integer.valueOf(config.getSampleRate()))) {
            return -1;
        }
        if (!config.getTimeout().equals("n") && !applyTimeout(Integer.valueOf(config.getTimeout()))) {
            return -1;
        }
        if (!config.getPlayDelay().equals("n") && !applyPlayDelay(Integer.valueOf(config.getPlayDelay()))) {
            return -1;
        }
        if (!config.getInitTrackArgs().equals("n") && !applyInitTrackArgs(Integer.valueOf(config.getInitTrackArgs()))) {
            return -1;
        }
        if (!config.getMaxAmplitude().equals("n") && !applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))) {
            return -1;

        }
        if (!config.getPreLength().equals("n") && !applyPreLength(Integer.valueOf(config.getPreLength()))) {
            return -1;
        }
        if (!config.getEndLength().equals("n") && !applyEndLength(Integer.valueOf(config.getEndLength()))) {
            return -1;
        }
        return 1;
    }

    /**
     * 加载指定模式的配置文件
     *
     * @param mode    音频模式
     * @param context 应用程序上下文
     * @return 配置对象
     * @throws IOException                  IO异常
     * @throws ParserConfigurationException 配置解析异常
     * @throws SAXException                 SAX异常
     */
    public static MobileConfig loadConfig(int mode, Context context) throws IOException, ParserConfigurationException, SAXException {
        AssetManager am;
        am = context.getAssets();

        // Each call parses the asset again and overwrites that mode's cache, so an earlier
        // loadConfigFromString result is replaced. A missing asset makes am.open throw
        // IOException.
        if (mode == MODE_3675) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            ConfigXmlHandler handler = new ConfigXmlHandler();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(am.open(CONFIG_3675_PATH)));
            config3675 = handler.getConfig();
            return config3675;
        }

        if (mode == MODE_14700) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            ConfigXmlHandler handler = new ConfigXmlHandler();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(am.open(CONFIG_14700_PATH)));
            config14700 = handler.getConfig();
            return config14700;
        }

        // Only reached for a mode other than 0 or 3; no cache is changed and the caller gets null.
        Log.d("DovilaConfig", "getConfigInfo finish...");
        return null;
    }

    /**
     * 重置反射相关配置
     */
    public static void reset() {
        // Returns every apply and send method to direct DovilaApi calls.
        useReflection = FLAG_OFF;
        reflectTarget = null;
    }

    /**
     * 设置反射目标类
     *
     * @param clazz 目标类
     */
    public static void setReflectTarget(Class clazz) {
        // Later calls find methods with getDeclaredMethod, which sees only methods declared on
        // clazz itself, not inherited ones. They pass clazz as the receiver, which works for
        // static methods; an instance method makes invoke throw, and the caller then reports
        // false.
        useReflection = FLAG_ON;
        reflectTarget = clazz;
    }

    /**
     * 从XML字符串加载配置
     *
     * @param xmlString 配置XML字符串
     * @throws IOException                  IO异常
     * @throws ParserConfigurationException 配置解析异常
     * @throws SAXException                 SAX异常
     */
    public static void loadConfigFromString(String xmlString, int mode, Context context) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        ConfigXmlHandler handler = new ConfigXmlHandler();
        reader.setContentHandler(handler);
        // 不解析外部实体
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        StringReader strReader = new StringReader(xmlString);
        reader.parse(new InputSource(strReader));
        // currentMode is set before the mode is checked, so an unknown mode still changes it while
        // nothing is parsed into a cache.
        currentMode = mode;
        if (mode == MODE_3675) {
            config3675 = handler.getConfig();
            if (config3675 != null) {

                // Only the exact string "true" triggers autoConfigFull, which finds the config
                // just cached and applies it; its result code is discarded here.
                if (config3675.getImmediate().equals("true")) {
                    autoConfigFull(mode, context);
                }

            }
            return;
        }

        if (mode == MODE_14700) {
            config14700 = handler.getConfig();
            if (config14700 != null) {
                if (config14700.getImmediate().equals("true")) {
                    autoConfigFull(mode, context);
                }

            }
            return;
        }
    }

    /**
     * Fills the first seven entries of the caller's buffer. Bytes 0 to 2 are fixed, byte 3 is the
     * delay and byte 4 is 2, the payload length. Bytes 5 and 6 hold the value high byte first: 300
     * gives 1 and 44. Bits above 16 are dropped, and the buffer must hold at least seven bytes.
     */
    private static void fillDelayCommand(byte[] buffer, int delay, int value) {
        buffer[0] = -16;
        buffer[1] = -58;
        buffer[2] = 0;
        buffer[3] = (byte) delay;
        buffer[4] = 2;
        if (value < 255) {
            buffer[5] = 0;
            buffer[6] = (byte) (value & 255);
        } else {
            buffer[5] = (byte) ((value >> 8) & 255);
            buffer[6] = (byte) (value & 255);
        }
    }

    public static void main(String[] arg) {
        int delay = 0;
        System.out.print(delay);
    }

    /**
     * Same layout as fillDelayCommand with a different second byte and byte 3 fixed at 0; for
     * example, 20 yields payload bytes 0 and 20.
     */
    public static byte[] buildPreLengthCommand(int preLength) {
        byte[] cmd = new byte[7];
        cmd[0] = -16;
        cmd[1] = -57;
        cmd[2] = 0;
        cmd[3] = 0;
        cmd[4] = 2;
        if (preLength < 255) {
            cmd[5] = 0;
            cmd[6] = (byte) (preLength & 255);
        } else {
            cmd[5] = (byte) ((preLength >> 8) & 255);
            cmd[6] = (byte) (preLength & 255);
        }
        return cmd;
    }

    /**
     * Prepends five bytes whose last one is the payload length cast to byte, so 200 appears as -56
     * and 256 as 0. An empty payload yields just the five-byte prefix.
     */
    public static byte[] wrapCommand(byte[] res) {
        byte[] cmd = new byte[res.length + 5];
        cmd[0] = -16;
        cmd[1] = -61;
        cmd[2] = 0;
        cmd[3] = 0;
        cmd[4] = (byte) res.length;
        int i = 0;
        while (i < res.length) {
            cmd[5 + i] = res[i];
            i++;
        }
        return cmd;
    }

    /**
     * Uses the cached config for the mode and reads the asset only when nothing is cached yet.
     */
    public static int autoConfigFull(int mode, Context context) throws IOException, ParserConfigurationException, SAXException {
        MobileConfig config = null;
        if (mode == MODE_3675) {
            Log.d("DovilaConfig", "autoConfig 3675!");
            config = config3675;
            if (config == null) {
                config = loadConfig(mode, context);
            }
        } else if (mode == MODE_14700) {
            Log.d("DovilaConfig", "autoConfig 14700!");
            config = config14700;
            if (config == null) {
                config = loadConfig(mode, context);
            }
        } else {
            lastResult = ERROR_FAILED;
            return ERROR_INVALID_MODE;
        }

        currentMode = mode;
        DovilaApi.setTimeOut(1000);
        try {
            // The finally block below also runs after this return, so the timeout check happens on
            // success as well.
            if (config != null) {

                return doConfig(config);

            }
        } catch (Exception e) {
            // Any exception from doConfig, such as a non-numeric setting, is printed and falls
            // through to the failure result.
            e.printStackTrace();
        } finally {
            // The finally block restores 3000 unless the config applied its own timeout.
            if (Config.timeout == 1000) DovilaApi.setTimeOut(3000);
        }
        lastResult = ERROR_FAILED;


        return ERROR_NO_CONFIG;
    }

    /**
     * Produces exactly the bytes that fillDelayCommand writes when its delay argument is 0.
     */
    public static byte[] buildResponseDelayCommand(int responseDelay) {
        byte[] cmd = new byte[7];
        cmd[0] = -16;
        cmd[1] = -58;
        cmd[2] = 0;
        cmd[3] = 0;
        cmd[4] = 2;
        if (responseDelay < 255) {
            cmd[5] = 0;
            cmd[6] = (byte) (responseDelay & 255);
        } else {
            cmd[5] = (byte) ((responseDelay >> 8) & 255);
            cmd[6] = (byte) (responseDelay & 255);
        }
        return cmd;
    }

    /**
     * Rereads the asset instead of using the cache and returns eight strings in this fixed order.
     * Pre-length, end-length and the second response delay are not included, and "n" entries are
     * passed through as they are.
     */
    public static String[] getConfigValues(Context context) throws IOException, ParserConfigurationException, SAXException {

        if (lastResult != ERROR_FAILED) {
            MobileConfig config;
            if (currentMode == MODE_3675) {
                config = loadConfig(MODE_3675, context);
            } else {
                config = loadConfig(MODE_14700, context);
            }
            return new String[]{config.getMinAmplitude(), config.getPCMBuffer(), config.getSampleRate(), config.getResponseDelayFir(), config.getTimeout(), config.getPlayDelay(), config.getInitTrackArgs(), config.getMaxAmplitude()};
        }
        return null;
    }


    /**
     * Mirrors autoConfigFull but calls applyBasicConfig, so success returns 1 while lastResult
     * keeps its previous value.
     */
    public static int autoConfigBasic(int mode, Context context) throws IOException, ParserConfigurationException, SAXException {
        MobileConfig config = null;
        if (mode == MODE_3675) {
            Log.d("DovilaConfig", "autoConfig 3675!");
            config = config3675;
            if (config == null) {
                config = loadConfig(mode, context);
            }
        } else if (mode == MODE_14700) {
            Log.d("DovilaConfig", "autoConfig 14700!");
            config = config14700;
            if (config == null) {
                config = loadConfig(mode, context);
            }
        } else {
            lastResult = ERROR_FAILED;
            return ERROR_INVALID_MODE;
        }

        currentMode = mode;
        DovilaApi.setTimeOut(1000);
        try {
            if (config != null) {

                return applyBasicConfig(config);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (Config.timeout == 1000) DovilaApi.setTimeOut(3000);
        }
        lastResult = ERROR_FAILED;


        return ERROR_NO_CONFIG;
    }

    /**
     * Always parses the mode-0 file, whatever currentMode is. The string concatenation turns a
     * null summary into the text "null".
     */
    public static String getConfigSummary(Context context) throws IOException, ParserConfigurationException, SAXException {
        AssetManager am = context.getAssets();

        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        ConfigXmlHandler handler = new ConfigXmlHandler();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(am.open(CONFIG_3675_PATH)));
        return "" + handler.getSummary();
    }

    /**
     * 应用最小振幅配置
     *
     * @param minAmplitude 最小振幅值
     * @return 应用是否成功
     */
    private static boolean applyMinAmplitude(int minAmplitude) {
        // Every apply method follows this pattern. Success means only that no exception occurred,
        // since the direct call's result is not checked. Any exception, including a failed
        // reflective lookup, is printed and reported as false, which stops doConfig.
        try {
            if (useReflection != FLAG_ON) {

                DovilaApi.setMinAvailableAmplitude(minAmplitude);
                return FLAG_ON;
            }

            reflectTarget.getDeclaredMethod("setMinAvailableAmplitude", Integer.TYPE).invoke(reflectTarget, minAmplitude);
            return FLAG_ON;
        } catch (Exception e) {

            e.printStackTrace();
            return FLAG_OFF;
        }
    }

    /**
     * 应用PCM缓冲配置
     *
     * @param pcmBuffer PCM缓冲值
     * @return 应用是否成功
     */
    private static boolean applyPcmBuffer(int pcmBuffer) {
        // Stores the buffer value and then uninitialises and reinitialises audio in that order. A
        // failure in a later step still reports false even though the value was already stored.
        try {
            if (useReflection != FLAG_ON) {

                DovilaApi.setInitBufferArgs(pcmBuffer);
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
                return FLAG_ON;
            }

            reflectTarget.getDeclaredMethod("setInitBufferArgs", Integer.TYPE).invoke(reflectTarget, pcmBuffer);
            reflectTarget.getDeclaredMethod("uninitAudio").invoke(reflectTarget);
            reflectTarget.getDeclaredMethod("initAudio").invoke(reflectTarget);
            return FLAG_ON;
        } catch (Exception e) {

            e.printStackTrace();
            return FLAG_OFF;
        }
    }

    /**
     * 执行完整配置过程
     *
     * @param config 配置对象
     * @return 配置结果
     */
    protected static int doConfig(MobileConfig config) {

        // The first response delay is sent as a command right after the sample rate. The remaining
        // settings follow in the same order as applyBasicConfig.
        if (!config.getMinAmplitude().equals("n") && !applyMinAmplitude(Integer.valueOf(config.getMinAmplitude()))) {
            return -1;
        }
        if (!config.getPCMBuffer().equals("n") && !applyPcmBuffer(Integer.valueOf(config.getPCMBuffer()))) {
            return -1;
        }
        if (!config.getSampleRate().equals("n") && !applySampleRate(Integer.valueOf(config.getSampleRate()))) {
            return -1;
        }
        if (!config.getResponseDelayFir().equals("n") && !sendResponseDelay(Integer.valueOf(config.getResponseDelayFir()))) {
            return -1;
        }
        if (!config.getTimeout().equals("n") && !applyTimeout(Integer.valueOf(config.getTimeout()))) {
            return -1;
        }
        if (!config.getPlayDelay().equals("n") && !applyPlayDelay(Integer.valueOf(config.getPlayDelay()))) {
            return -1;
        }
        if (!config.getInitTrackArgs().equals("n") && !applyInitTrackArgs(Integer.valueOf(config.getInitTrackArgs()))) {
            return -1;
        }
        if (!config.getMaxAmplitude().equals("n") && !applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))) {
            return -1;

        }
        if (!config.getPreLength().equals("n") && !applyPreLength(Integer.valueOf(config.getPreLength()))) {
            return -1;
        }
        if (!config.getEndLength().equals("n") && !applyEndLength(Integer.valueOf(config.getEndLength()))) {
            return -1;
        }

        byte[] result = new byte[0];

        wrapCommand(result);


        // The response delay and pre-length commands are each sent twice, alternating. Their
        // results are ignored, so a failure here does not stop SUCCESS.
        for (int i = 0; i < 2; i++) {
            if (!config.getResponseDelay().equals("n")) {
                sendResponseDelay(Integer.valueOf(config.getResponseDelay()));
            }
            if (!config.getResponsePreLength().equals("n")) {
                sendResponsePreLength(Integer.valueOf(config.getResponsePreLength()));
            }
        }

        // Reached only when every checked step above passed.
        lastResult = SUCCESS;
        return SUCCESS;
    }

    /**
     * 应用采样率配置
     *
     * @param sampleRate 采样率值
     * @return 应用是否成功
     */
    private static boolean applySampleRate(int sampleRate) {
        // Calls the driver's changeSampleRate with the parsed value; the doConfig sequence stops
        // here if this throws.
        try {
            if (useReflection != FLAG_ON) {

                DovilaApi.changeSampleRate(sampleRate);
                return FLAG_ON;
            }

            reflectTarget.getDeclaredMethod("changeSampleRate", Integer.TYPE).invoke(reflectTarget, sampleRate);
            return FLAG_ON;
        } catch (Exception e) {

            e.printStackTrace();
            return FLAG_OFF;
        }
    }

    /**
     * 发送响应延迟配置命令
     *
     * @param responseDelay 响应延迟值
     * @return 发送是否成功
     */
    private static boolean sendResponseDelay(int responseDelay) {
        // Builds the command with delay byte 0 and sends it with a seven-byte receive buffer. Only
        // a positive transCommand result counts as success.
        System.out.println("call setResponseDelay(" + responseDelay + ")");
        int ret;
        try {
            byte[] cmd = new byte[7];
            byte[] recvResult = new byte[7];
            fillDelayCommand(cmd, 0, responseDelay);
            if (useReflection != FLAG_ON) {
                ret = DovilaApi.transCommand(cmd, cmd.length, recvResult);
            } else {
                // The reflective form needs a transCommand(byte[], int, byte[]) on the target
                // class whose result can be cast to Integer.
                ret = ((Integer) reflectTarget.getDeclaredMethod("transCommand", new Class[]{byte[].class, Integer.TYPE, byte[].class}).invoke(reflectTarget, new Object[]{cmd, Integer.valueOf(cmd.length), recvResult})).intValue();
            }
            return ret > 0 ? FLAG_ON : FLAG_OFF;
        } catch (Exception e) {

            e.printStackTrace();
            return FLAG_OFF;
        }
    }

    /**
     * 应用超时配置
     *
     * @param timeout 超时时间值
     * @return 应用是否成功
     */
    private static boolean applyTimeout(int timeout) {
        // Sets the driver timeout from the config, so it runs between the two autoConfig methods
        // lowering the timeout to 1000 and their finally check.
        try {
            if (useReflection != FLAG_ON) {

                DovilaApi.setTimeOut(timeout);
                return FLAG_ON;
            }

            reflectTarget.getDeclaredMethod("setTimeOut", Integer.TYPE).invoke(reflectTarget, timeout);
            return FLAG_ON;
        } catch (Exception e) {

            e.printStackTrace();
            return FLAG_OFF;
        }
    }

    /**
     * 获取指定模式的所有配置信息
     *
     * @param mode    音频模式
     * @param context 应用程序上下文
     * @return 配置列表
     * @throws IOException                  IO异常
     * @throws ParserConfigurationException 配置解析异常
     * @throws SAXException                 SAX异常
     */
    public static List getAllConfigInfo(int mode, Context context) throws IOException, ParserConfigurationException, SAXException {

        // Parses like loadConfig but returns the handler's whole list and leaves both caches
        // unchanged. Other modes log and return null.
        AssetManager am = context.getAssets();

        if (mode == MODE_3675) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            ConfigXmlHandler handler = new ConfigXmlHandler();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(am.open(CONFIG_3675_PATH)));
            return handler.getConfigList();
        }

        if (mode == MODE_14700) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            ConfigXmlHandler handler = new ConfigXmlHandler();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(am.open(CONFIG_14700_PATH)));
            return handler.getConfigList();
        }

        Log.d("DovilaConfig", "getConfigInfo finish...");
        return null;
    }

    /**
     * 获取配置版本号
     *
     * @return 配置版本号
     */
    public static String getVersion() {
        return "V1.00.00.B1172";
    }

    /**
     * 应用播放延迟配置
     *
     * @param playDelay 播放延迟值
     * @return 应用是否成功
     */
    private static boolean applyPlayDelay(int playDelay) {
        // Sets the driver play delay directly or through the reflective target, with the same
        // false-on-exception rule.
        try {
            if (useReflection != FLAG_ON) {

                DovilaApi.setPlayDelay(playDelay);
                return FLAG_ON;
            }

            reflectTarget.getDeclaredMethod("setPlayDelay", Integer.TYPE).invoke(reflectTarget, playDelay);
            return FLAG_ON;
        } catch (Exception e) {

            e.printStackTrace();
            return FLAG_OFF;
        }
    }

    /**
     * 应用初始化轨道参数配置
     *
     * @param initTrackArgs 初始化轨道参数值
     * @return 应用是否成功
     */
    private static boolean applyInitTrackArgs(int initTrackArgs) {
        // Uses the same set, uninitialise, reinitialise order as applyPcmBuffer, but stores the
        // track buffer value.
        try {
            if (useReflection != FLAG_ON) {

                DovilaApi.setInitTrackBufferArgs(initTrackArgs);
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
                return FLAG_ON;
            }

            reflectTarget.getDeclaredMethod("setInitTrackBufferArgs", Integer.TYPE).invoke(reflectTarget, initTrackArgs);
            reflectTarget.getDeclaredMethod("uninitAudio").invoke(reflectTarget);
            reflectTarget.getDeclaredMethod("initAudio").invoke(reflectTarget);
            return FLAG_ON;
        } catch (Exception e) {

            e.printStackTrace();
            return FLAG_OFF;
        }
    }

    /**
     * 应用最大振幅配置
     *
     * @param maxAmplitude 最大振幅值
     * @return 应用是否成功
     */
    private static boolean applyMaxAmplitude(int maxAmplitude) {
        // Sets the driver maximum amplitude, the counterpart of applyMinAmplitude at the start of
        // the sequence.
        try {
            if (useReflection != FLAG_ON) {

                DovilaApi.setMaxAmplitude(maxAmplitude);
                return FLAG_ON;
            }

            reflectTarget.getDeclaredMethod("setMaxAmplitude", Integer.TYPE).invoke(reflectTarget, maxAmplitude);
            return FLAG_ON;
        } catch (Exception e) {

            e.printStackTrace();
            return FLAG_OFF;
        }
    }

    /**
     * Sets the driver's own pre-length value, unlike sendResponsePreLength, which transmits a
     * command built from one.
     */
    private static boolean applyPreLength(int preLength) {
        try {
            if (useReflection != FLAG_ON) {

                DovilaApi.setPreLength(preLength);
                return FLAG_ON;
            }

            reflectTarget.getDeclaredMethod("setPreLength", Integer.TYPE).invoke(reflectTarget, preLength);
            return FLAG_ON;
        } catch (Exception e) {

            e.printStackTrace();
            return FLAG_OFF;
        }
    }

    /**
     * The last step of both apply sequences, so its failure leaves all the earlier settings
     * applied.
     */
    private static boolean applyEndLength(int endLength) {
        try {
            if (useReflection != FLAG_ON) {

                DovilaApi.setEndLength(endLength);
                return FLAG_ON;
            }

            reflectTarget.getDeclaredMethod("setEndLength", Integer.TYPE).invoke(reflectTarget, endLength);
            return FLAG_ON;
        } catch (Exception e) {

            e.printStackTrace();
            return FLAG_OFF;
        }
    }

    /**
     * Sends the command from buildPreLengthCommand with a 260-byte receive buffer instead of the
     * seven bytes sendResponseDelay uses. Success again means a positive transCommand result.
     */
    private static boolean sendResponsePreLength(int preLength) {
        System.out.println("call setResponsePreLength(" + preLength + ")");
        byte[] recvResult = new byte[260];
        byte[] highRate = buildPreLengthCommand(preLength);
        int ret;
        try {
            if (useReflection != FLAG_ON) {
                ret = DovilaApi.transCommand(highRate, highRate.length, recvResult);
            } else {
                ret = ((Integer) reflectTarget.getDeclaredMethod("transCommand", new Class[]{byte[].class, Integer.TYPE, byte[].class}).invoke(reflectTarget, new Object[]{highRate, Integer.valueOf(highRate.length), recvResult})).intValue();
            }
            return ret > 0 ? FLAG_ON : FLAG_OFF;
        } catch (Exception e) {

            e.printStackTrace();
            return FLAG_OFF;
        }
    }
}
