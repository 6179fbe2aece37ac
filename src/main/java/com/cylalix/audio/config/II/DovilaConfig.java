/*
 * Chooses and applies per-device audio tuning for a DovilaApi link in two modes, 3675 and 14700.
 * Settings come from XML asset files or from a caller-supplied XML string, parsed by
 * MobileConfigHandler into MobileConfig objects that are cached per mode. autoConfig,
 * autoConfigMode and checkConfigMode pick a cached or freshly loaded config and pass it to
 * doConfig or validateConfig, which push each entry not set to "n" through small apply helpers.
 * Every helper calls DovilaApi directly, or, after setTargetClass, calls the same-named static
 * method on the given class by reflection until reset. Static configStatus and currentMode record
 * the last outcome and mode for getConfigValues.
 */
package com.cylalix.audio.config.II;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.II.DovilaApi;
import com.cylalix.audio.driver.core.II.util.AudioConstants;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * 音频设备配置
 */
public class DovilaConfig extends Activity {

    /**
     * Selects the route taken by every apply helper: false calls DovilaApi directly, true looks
     * the method up on targetClass by reflection.
     */
    private static boolean reflectionEnabled = false;

    /**
     * Class searched with getDeclaredMethod, so the static methods must be declared on it
     * directly, not inherited; if it is null while reflection is on, each helper catches the
     * resulting exception and reports failure.
     */
    private static Class targetClass;

    //配置结果常量
    public static final int SUCCESS = 1;
    /**
     * Result codes shared by the configure paths: 1 success, -1 a setting was rejected, 2 no
     * usable config, -2 unsupported mode.
     */
    private static final int FAILED = -1;
    private static final int ERROR_NO_CONFIG = 2;
    private static final int INVALID_MODE = -2;

    //模式常量
    private static final int MODE_3675 = 0;
    /**
     * Mode values are also passed unchanged to DovilaApi.initSDK and changeBaudrate, so 0 and 3
     * must stay the values the driver expects.
     */
    private static final int MODE_14700 = 3;

    //配置状态
    private static int configStatus = -1;
    //配置频率：3675， 14700
    private static int currentMode;

    /**
     * Per-mode caches filled by loadConfig or loadConfigFromString; autoConfigMode and
     * checkConfigMode reuse them before reading assets again.
     */
    private static MobileConfig config3675 = null;
    private static MobileConfig config14700 = null;

    /**
     * Asset paths relative to the app's assets folder, opened with AssetManager.open.
     */
    private static final String CONFIG_FILE_3675 = "II/mobileConfig3675.xml";
    private static final String CONFIG_FILE_14700 = "II/mobileConfig14700.xml";

    //开关常量
    private static final boolean FLAG_ON = true;
    private static final boolean FLAG_OFF = false;

    /**
     * Switches all later apply helpers to reflective calls on the given class; the flag stays on
     * until reset.
     */
    public static void setTargetClass(Class targetClass) {
        reflectionEnabled = true;
        DovilaConfig.targetClass = targetClass;
    }

    /**
     * Restores direct DovilaApi calls for every apply helper.
     */
    public static void reset() {
        reflectionEnabled = false;
        targetClass = null;
    }

    /**
     * Joins the two fixed strings with a dot.
     */
    public static String getVersion() {
        String sdkVersion = "V1.00.00";
        String appVersion = "B1172";
        return sdkVersion + "." + appVersion;
    }

    /**
     * Reads only the 3675 asset and returns the handler's version value converted to a string by
     * concatenation; the 14700 file's version is never consulted.
     */
    public static String getConfigVersion(Context context) throws IOException, ParserConfigurationException, SAXException {
        String confVersion = "";//16进制版本号

        AssetManager assetManager = context.getAssets();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        MobileConfigHandler handler = new MobileConfigHandler();
        reader.setContentHandler(handler);
        //加载文件
        reader.parse(new InputSource(assetManager.open(CONFIG_FILE_3675)));

        confVersion = handler.getVersion() + "";

        return confVersion;
    }


    /**
     * 加载配置文件
     */
    public static MobileConfig loadConfig(int mode, Context context) throws IOException, ParserConfigurationException, SAXException {
        // Each branch builds a fresh parser and handler, so no parse state carries over between
        // calls, and the result replaces that mode's cache even when a cached config already
        // exists.
        AssetManager assetManager = context.getAssets();

        if (mode == MODE_3675) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            MobileConfigHandler handler = new MobileConfigHandler();
            reader.setContentHandler(handler);
            //加载3675.xml
            reader.parse(new InputSource(assetManager.open(CONFIG_FILE_3675)));
            config3675 = handler.getConfig();
            return config3675;
        } else if (mode == MODE_14700) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            MobileConfigHandler handler = new MobileConfigHandler();
            reader.setContentHandler(handler);
            //加载14700.xml
            reader.parse(new InputSource(assetManager.open(CONFIG_FILE_14700)));
            config14700 = handler.getConfig();
            return config14700;
        }
        // Reached only for a mode other than the two constants; the caches stay untouched and null
        // is returned.
        Log.d("DovilaConfig", "getConfigInfo finish...");
        return null;
    }

    /**
     * 从字符串加载配置
     */
    public static void loadConfigFromString(String values, int mode, Context context) throws IOException, ParserConfigurationException, SAXException {

        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        MobileConfigHandler handler = new MobileConfigHandler();
        reader.setContentHandler(handler);
        //不解析外部实体
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        //加载配置文件
        StringReader sr = new StringReader(values);
        InputSource is = new InputSource(sr);
        reader.parse(is);

        // Set before the mode is checked, so an unknown mode still changes currentMode even though
        // nothing is cached.
        currentMode = mode;

        if (mode == MODE_3675) {
            config3675 = handler.getConfig();
            if (config3675 == null) return;
            // When the config asks to be applied at once, autoConfigMode picks up the cache just
            // filled above; its result code is discarded, so callers learn the outcome only
            // through configStatus.
            if (config3675.getImmediate().equals("true")) {
                autoConfigMode(mode, context);
            }

        } else if (mode == MODE_14700) {
            config14700 = handler.getConfig();
            if (config14700 == null) return;
            if (config14700.getImmediate().equals("true")) {
                autoConfigMode(mode, context);
            }
        }
    }

    /**
     * Tries 14700 first and falls back to 3675 only when the 14700 file marks the device as
     * 3675-only. For example, support_3675_only "S" with sampleRate "n" gives isForced true and
     * initSDK(3, 44100); if changeBaudrate then fails, the 3675 file is loaded and used only when
     * its own sample rate is a number.
     */
    public static int autoConfig(Context context) throws IOException, ParserConfigurationException, SAXException {
        String model = Build.MODEL;

        boolean isForced = false;

        //尝试使用14700
        MobileConfig confHF = loadConfig(MODE_14700, context);

        if (confHF != null) {
            String only_lf = confHF.get_support_3675_only();
            isForced = "s".equals(only_lf.toLowerCase());

            String sampleRate = confHF.getSampleRate();
            // "n" means no override, so 44100 is used; any other non-numeric value throws
            // NumberFormatException out of autoConfig.
            int mode14700 = "n".equals(sampleRate) ? 44100 : Integer.valueOf(sampleRate);

            DovilaApi.initSDK(MODE_14700, mode14700);
            boolean ok = DovilaApi.changeBaudrate(MODE_14700);
            if (ok) {
                currentMode = MODE_14700;
                // Returns doConfig's own code, so a rejected setting yields -1 here instead of
                // falling through to the 3675 attempt.
                return doConfig(confHF);
            }
        }

        MobileConfig confLF = loadConfig(MODE_3675, context);

        // The 3675 path needs both the forced flag and an explicit sample rate; "n" skips it
        // entirely.
        if (isForced && confLF != null) {
            String sampleRate = confLF.getSampleRate();
            if (!"n".equals(sampleRate)) {
                DovilaApi.initSDK(MODE_3675, Integer.valueOf(sampleRate));
                boolean ok = DovilaApi.changeBaudrate(MODE_3675);
                if (ok) {
                    currentMode = MODE_3675;
                    return doConfig(confLF);
                }
            }
        }

        // Default state when neither mode could be configured: the SDK is left initialised for
        // 14700 at 44100 and the failure is recorded.
        DovilaApi.initSDK(MODE_14700, 44100);
        configStatus = FAILED;
        return ERROR_NO_CONFIG;
    }

    /**
     * 自动配置频率
     */
    public static int autoConfigMode(int mode, Context context) throws IOException, ParserConfigurationException, SAXException {

        // Applies one mode's config under a shortened driver timeout. Assets are read only when
        // that mode has no cached config, and parse or I/O errors from that load are thrown before
        // the timeout changes.
        MobileConfig mobileConfig = null;
        if (mode == MODE_3675) {
            Log.d("DovilaConfig", "autoConfig 3675!");
            mobileConfig = config3675 != null ? config3675 : loadConfig(mode, context);
        } else if (mode == MODE_14700) {
            Log.d("DovilaConfig", "autoConfig 14700!");
            mobileConfig = config14700 != null ? config14700 : loadConfig(mode, context);
        } else {
            //不支持的配置
            configStatus = FAILED;
            return INVALID_MODE;
        }
        // Recorded before doConfig runs, so currentMode names this mode even if configuring fails.
        currentMode = mode;

        // The timeout is shortened while the configuration is applied; finally puts back 3000
        // unless the config applied its own.
        DovilaApi.setTimeOut(1000);
        try {
            if (mobileConfig != null) {
                // A -1 from doConfig is returned as is, and configStatus keeps its earlier value
                // on that path; only exceptions and a null config reach the FAILED assignment
                // below.
                return doConfig(mobileConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The 1000 ms covers only the configuration exchange.
            if (AudioConstants.timeOut == 1000) DovilaApi.setTimeOut(3000);
        }
        //缺少配置或配置出错
        configStatus = FAILED;
        return ERROR_NO_CONFIG;
    }


    /**
     * 从配置文件中读取全部配置
     */
    public static List getAllConfigInfo(int mode, Context context) throws IOException, ParserConfigurationException, SAXException {
        // Same asset selection as loadConfig, but returns every entry the handler collected and
        // leaves the caches unchanged; null for an unknown mode.
        AssetManager assetManager = context.getAssets();

        if (mode == MODE_3675) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            MobileConfigHandler handler = new MobileConfigHandler();
            reader.setContentHandler(handler);
            //加载配置文件
            reader.parse(new InputSource(assetManager.open(CONFIG_FILE_3675)));
            return handler.getConfigList();
        } else if (mode == MODE_14700) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            MobileConfigHandler handler = new MobileConfigHandler();
            reader.setContentHandler(handler);
            //加载配置文件
            reader.parse(new InputSource(assetManager.open(CONFIG_FILE_14700)));
            return handler.getConfigList();
        }

        Log.d("DovilaConfig", "getConfigInfo finish...");
        return null;

    }

    /**
     * Any exception, including a missing reflective method or one thrown inside the call, becomes
     * false so doConfig can stop at this step.
     */
    private static boolean applyMinAmplitude(int s) {

        boolean result = true;
        try {
            if (!reflectionEnabled) {
                DovilaApi.setMinAvailableAmplitude(s);
            } else if (reflectionEnabled) {
                Method m = targetClass.getDeclaredMethod("setMinAvailableAmplitude", new Class[]{int.class});
                // Method.invoke ignores the receiver for a static method, so passing the Class
                // object works only while these methods are static.
                m.invoke(targetClass, new Object[]{s});
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * After the buffer size changes, audio is torn down and started again; the new value is
     * applied only through that restart, so uninitAudio must come before initAudio.
     */
    private static boolean applyInitBuffer(int pcm) {
        boolean result = true;
        try {
            if (!reflectionEnabled) {
                DovilaApi.setInitBufferArgs(pcm);
                //再次初始化
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
            } else if (reflectionEnabled) {
                Method m = targetClass.getDeclaredMethod("setInitBufferArgs", new Class[]{int.class});
                m.invoke(targetClass, new Object[]{pcm});
                m = targetClass.getDeclaredMethod("uninitAudio", new Class[]{});
                m.invoke(targetClass, new Object[]{});
                m = targetClass.getDeclaredMethod("initAudio", new Class[]{});
                m.invoke(targetClass, new Object[]{});
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /*
     *	进行配置
     */
    protected static int doConfig(MobileConfig config) {

        // "n" marks a setting the config leaves untouched.
        if (!config.getMinAmplitude().equals("n")) {
            boolean result = applyMinAmplitude(Integer.valueOf(config.getMinAmplitude()));
            if (!result) return FAILED;
        }

        if (!config.getPCMBuffer().equals("n")) {
            boolean result = applyInitBuffer(Integer.valueOf(config.getPCMBuffer()));
            if (!result) return FAILED;
        }

        if (!config.getSampleRate().equals("n")) {
            boolean result = applySampleRate(Integer.valueOf(config.getSampleRate()));
            if (!result) return FAILED;
        }

        // The first response-delay value is sent once here and must succeed; the second one in the
        // loop below does not.
        if (!config.getResponseDelayFir().equals("n")) {
            boolean result = applyResponseDelay(Integer.valueOf(config.getResponseDelayFir()));
            if (!result) return FAILED;
        }

        if (!config.getTimeout().equals("n")) {
            boolean result = applyTimeout(Integer.valueOf(config.getTimeout()));
            if (!result) return FAILED;
        }

        if (!config.getPlayDelay().equals("n")) {
            boolean result = applyPlayDelay(Integer.valueOf(config.getPlayDelay()));
            if (!result) return FAILED;
        }

        if (!config.getInitTrackArgs().equals("n")) {
            boolean result = applyInitTrackBuffer(Integer.valueOf(config.getInitTrackArgs()));
            if (!result) return FAILED;
        }


        if (!config.getMaxAmplitude().equals("n")) {
            boolean result = applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()));
            if (!result) return FAILED;
        }

        if (!config.getPreLength().equals("n")) {
            boolean result = applyPreLength(Integer.valueOf(config.getPreLength()));
            if (!result) return FAILED;
        }

        if (!config.getEndLength().equals("n")) {
            boolean result = applyEndLength(Integer.valueOf(config.getEndLength()));
            if (!result) return FAILED;
        }


        //构造空包帧
        byte[] retry = wrapCommand(new byte[0]);

        //重复2次发送
        for (int i = 0; i < 2; ++i) {
            if (!config.getResponseDelay().equals("n")) {
                applyResponseDelay(Integer.valueOf(config.getResponseDelay()));
            }

            if (!config.getResponsePreLength().equals("n")) {
                applyResponsePreLength(Integer.valueOf(config.getResponsePreLength()));
            }
        }

        // Only a full pass records SUCCESS, which is what getConfigValues checks before reporting
        // values.
        configStatus = SUCCESS;
        return SUCCESS;
    }

    private static boolean applySampleRate(int s) {

        boolean result = true;
        try {
            if (!reflectionEnabled) {
                DovilaApi.changeSampleRate(s);
            } else if (reflectionEnabled) {
                Method m = targetClass.getDeclaredMethod("changeSampleRate", new Class[]{int.class});
                m.invoke(targetClass, new Object[]{s});
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends a set frame with handle 0 carrying the value and counts the exchange as successful
     * only when transCommand returns a positive count into the seven-byte receive buffer.
     */
    private static boolean applyResponseDelay(int s) {
        System.out.println("call setResponseDelay(" + s + ")");

        try {
            byte[] send = new byte[7];
            byte[] recv = new byte[7];
            // For example, 300 gives bytes 5 and 6 as 1 and 44, since 300 = 1 * 256 + 44.
            fillSetCommand(send, 0, s);
            int ret = 0;
            if (!reflectionEnabled) {
                ret = DovilaApi.transCommand(send, send.length, recv);
            } else if (reflectionEnabled) {
                Method m = targetClass.getDeclaredMethod("transCommand", new Class[]{byte[].class, int.class, byte[].class});
                ret = ((Integer) m.invoke(targetClass, new Object[]{send, send.length, recv})).intValue();
            }
            return ret > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Changes the driver timeout directly, which is why autoConfigMode checks
     * AudioConstants.timeOut before restoring its default.
     */
    private static boolean applyTimeout(int s) {

        boolean result = true;
        try {
            if (!reflectionEnabled) {
                DovilaApi.setTimeOut(s);
            } else if (reflectionEnabled) {
                Method m = targetClass.getDeclaredMethod("setTimeOut", new Class[]{int.class});
                m.invoke(targetClass, new Object[]{s});
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    private static boolean applyPlayDelay(int s) {
        boolean result = true;
        try {
            if (!reflectionEnabled) {
                DovilaApi.setPlayDelay(s);
            } else if (reflectionEnabled) {
                Method m = targetClass.getDeclaredMethod("setPlayDelay", new Class[]{int.class});
                m.invoke(targetClass, new Object[]{s});
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same restart sequence as applyInitBuffer, for the track buffer instead of the PCM buffer.
     */
    private static boolean applyInitTrackBuffer(int s) {

        boolean result = true;
        try {
            if (!reflectionEnabled) {
                DovilaApi.setInitTrackBufferArgs(s);
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
            } else if (reflectionEnabled) {
                Method m = targetClass.getDeclaredMethod("setInitTrackBufferArgs", new Class[]{int.class});
                m.invoke(targetClass, new Object[]{s});
                m = targetClass.getDeclaredMethod("uninitAudio", new Class[]{});
                m.invoke(targetClass, new Object[]{});
                m = targetClass.getDeclaredMethod("initAudio", new Class[]{});
                m.invoke(targetClass, new Object[]{});
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    private static boolean applyMaxAmplitude(int s) {

        boolean result = true;
        try {
            if (!reflectionEnabled) {
                DovilaApi.setMaxAmplitude(s);
            } else if (reflectionEnabled) {
                Method m = targetClass.getDeclaredMethod("setMaxAmplitude", new Class[]{int.class});
                m.invoke(targetClass, new Object[]{s});
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    private static boolean applyPreLength(int s) {

        boolean result = true;
        try {
            if (!reflectionEnabled) {
                DovilaApi.setPreLength(s);
            } else if (reflectionEnabled) {
                Method m = targetClass.getDeclaredMethod("setPreLength", new Class[]{int.class});
                m.invoke(targetClass, new Object[]{s});
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    private static boolean applyEndLength(int s) {

        boolean result = true;
        try {
            if (!reflectionEnabled) {
                DovilaApi.setEndLength(s);
            } else if (reflectionEnabled) {
                Method m = targetClass.getDeclaredMethod("setEndLength", new Class[]{int.class});
                m.invoke(targetClass, new Object[]{s});
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Unlike applyResponseDelay, the value goes into the query frame's 16-bit field, and the reply
     * buffer is 260 bytes so a longer response fits.
     */
    private static boolean applyResponsePreLength(int s) {
        System.out.println("call setResponsePreLength(" + s + ")");

        byte[] recv = new byte[260];
        byte[] send = buildQueryCommand(s);
        try {
            int ret = 0;
            if (!reflectionEnabled) {
                ret = DovilaApi.transCommand(send, send.length, recv);
            } else if (reflectionEnabled) {
                Method m = targetClass.getDeclaredMethod("transCommand",
                        new Class[]{byte[].class, int.class, byte[].class});
                ret = ((Integer) m.invoke(targetClass,
                        new Object[]{send, send.length, recv})).intValue();
            }
            return ret > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Prefixes the payload with a five-byte header whose fifth byte is the payload length; only
     * the low eight bits of that length are kept, so a 300-byte payload records 44.
     */
    public static byte[] wrapCommand(byte[] b) {

        byte[] send = new byte[b.length + 5];

        send[0] = (byte) 0xf0;
        send[1] = (byte) 0xc3;
        send[2] = (byte) 0;
        send[3] = (byte) 0;
        send[4] = (byte) b.length;

        for (int i = 0; i < b.length; i++)
            send[i + 5] = b[i];
        return send;
    }

    /**
     * Fills a seven-byte set frame in place: header, handle in byte 3, the constant 2 in byte 4,
     * then the value as two bytes, high first. The caller must supply at least seven bytes.
     */
    private static void fillSetCommand(byte[] send, int handle, int value) {
        send[0] = (byte) 0xf0;
        send[1] = (byte) 0xc6;
        send[2] = (byte) 0;
        send[3] = (byte) handle;
        send[4] = (byte) 0x02;

        // Values below 255 need no high byte; 255 and above are split, so 255 gives 0 and 255, and
        // only the low 16 bits survive, so 65536 encodes as 0 and 0.
        if (value < 255) {
            send[5] = (byte) 0;
            send[6] = (byte) value;
        } else {
            send[5] = (byte) ((value >> 8) & 0xff);
            send[6] = (byte) (value & 0xff);
        }
    }

    /**
     * Public form of fillSetCommand with handle 0, the same frame applyResponseDelay sends.
     */
    public static byte[] buildSetCommand(int s) {
        byte[] send = new byte[7];
        fillSetCommand(send, 0, s);
        return send;
    }

    /**
     * Same layout as a set frame but with its own command byte and handle byte fixed at 0; the
     * argument fills bytes 5 and 6 with the same split as fillSetCommand.
     */
    public static byte[] buildQueryCommand(int handle) {
        byte[] send = new byte[7];
        send[0] = (byte) 0xf0;
        send[1] = (byte) 0xc7;
        send[2] = (byte) 0;
        send[3] = (byte) 0;
        send[4] = (byte) 0x02;

        if (handle < 255) {
            send[5] = (byte) 0;
            send[6] = (byte) handle;
        } else {
            send[5] = (byte) ((handle >> 8) & 0xff);
            send[6] = (byte) (handle & 0xff);
        }
        return send;
    }

    /**
     * Mirrors autoConfigMode, including the cache lookup and timeout handling, but applies the
     * config through validateConfig.
     */
    public static int checkConfigMode(int mode, Context context) throws IOException, ParserConfigurationException, SAXException {

        MobileConfig mobileConfig = null;
        if (mode == MODE_3675) {
            Log.d("DovilaConfig", "autoConfig 3675!");
            mobileConfig = config3675 != null ? config3675 : loadConfig(mode, context);
        } else if (mode == MODE_14700) {
            Log.d("DovilaConfig", "autoConfig 14700!");
            mobileConfig = config14700 != null ? config14700 : loadConfig(mode, context);
        } else {
            //不支持的配置
            configStatus = FAILED;
            return INVALID_MODE;
        }
        currentMode = mode;

        DovilaApi.setTimeOut(1000);
        try {
            if (mobileConfig != null) {
                return validateConfig(mobileConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (AudioConstants.timeOut == 1000) DovilaApi.setTimeOut(3000);
        }
        //缺少配置或配置出错
        configStatus = FAILED;
        return ERROR_NO_CONFIG;
    }

    /**
     * 仅对当前模式的配置进行判断并设置
     */
    protected static int validateConfig(MobileConfig mobileConfig) {

        if (!mobileConfig.getMinAmplitude().equals("n")) {
            boolean result = applyMinAmplitude(Integer.valueOf(mobileConfig.getMinAmplitude()));
            if (!result) return FAILED;
        }
        if (!mobileConfig.getPCMBuffer().equals("n")) {
            boolean result = applyInitBuffer(Integer.valueOf(mobileConfig.getPCMBuffer()));
            if (!result) return FAILED;
        }

        if (!mobileConfig.getSampleRate().equals("n")) {
            boolean result = applySampleRate(Integer.valueOf(mobileConfig.getSampleRate()));
            if (!result) return FAILED;
        }

        if (!mobileConfig.getTimeout().equals("n")) {
            boolean result = applyTimeout(Integer.valueOf(mobileConfig.getTimeout()));
            if (!result) return FAILED;
        }

        if (!mobileConfig.getPlayDelay().equals("n")) {
            boolean result = applyPlayDelay(Integer.valueOf(mobileConfig.getPlayDelay()));
            if (!result) return FAILED;
        }

        if (!mobileConfig.getInitTrackArgs().equals("n")) {
            boolean result = applyInitTrackBuffer(Integer.valueOf(mobileConfig.getInitTrackArgs()));
            if (!result) return FAILED;
        }

        if (!mobileConfig.getMaxAmplitude().equals("n")) {
            boolean result = applyMaxAmplitude(Integer.valueOf(mobileConfig.getMaxAmplitude()));
            if (!result) return FAILED;
        }

        if (!mobileConfig.getPreLength().equals("n")) {
            boolean result = applyPreLength(Integer.valueOf(mobileConfig.getPreLength()));
            if (!result) return FAILED;
        }

        if (!mobileConfig.getEndLength().equals("n")) {
            boolean result = applyEndLength(Integer.valueOf(mobileConfig.getEndLength()));
            if (!result) return FAILED;
        }
        return SUCCESS;
    }

    /**
     * 获取当前模式的配置值
     */
    public static String[] getConfigValues(Context context) throws IOException, ParserConfigurationException, SAXException {

        // configStatus starts at -1, equal to FAILED, so null is returned until some doConfig call
        // has succeeded.
        MobileConfig mobileConfig;
        if (configStatus != FAILED) {
            // Any mode other than 3675 reads the 14700 asset. The values always come from the
            // asset file, not the cache, so a config loaded from a string is not shown here.
            if (currentMode == MODE_3675) {
                mobileConfig = loadConfig(MODE_3675, context);
                // Fixed order of eight entries: minimum amplitude, PCM buffer, sample rate, first
                // response delay, timeout, play delay, track buffer, maximum amplitude.
                return new String[]{mobileConfig.getMinAmplitude(), mobileConfig.getPCMBuffer(), mobileConfig.getSampleRate(),
                        mobileConfig.getResponseDelayFir(), mobileConfig.getTimeout(), mobileConfig.getPlayDelay(),
                        mobileConfig.getInitTrackArgs(), mobileConfig.getMaxAmplitude()};
            } else {
                mobileConfig = loadConfig(MODE_14700, context);
                return new String[]{mobileConfig.getMinAmplitude(), mobileConfig.getPCMBuffer(), mobileConfig.getSampleRate(),
                        mobileConfig.getResponseDelayFir(), mobileConfig.getTimeout(), mobileConfig.getPlayDelay(),
                        mobileConfig.getInitTrackArgs(), mobileConfig.getMaxAmplitude()};
            }
        }
        return null;

    }

    /**
     * Prints 0 to standard output and touches no configuration state.
     */
    public static void main(String[] args) {
        System.out.print(0);

    }
}
