/*
 * Configures an audio driver from XML settings, read either from two bundled assets or from a
 * caller-supplied string through MobileCfgHandler, and caches the parsed MobileConfig for each
 * mode in static fields. The autoConfig entry points pick a config, then doConfig pushes each
 * setting that is not "n" to DovilaApi or, after setDelegate, to same-named static methods of a
 * delegate class found by reflection. All state is static and shared: the cached configs,
 * activeMode, the delegate switch and configState, which getConfigArgs checks before it reports
 * values. Helpers build fixed-layout byte frames, some of which go out through transCommand.
 */
package com.cylalix.audio.config.I;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.I.DovilaApi;
import com.cylalix.audio.driver.core.I.util.Config;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DovilaConfig extends Activity {
	/**
	 * Returned by checkConfig, doConfig and the auto* paths that finish every checked step;
	 * doConfig also stores it in configState.
	 */
	public static final int RESULT_SUCCESS = 1;

	private static final boolean FLAG_ENABLED = true;

	private static final boolean FLAG_DISABLED = false;

	/**
	 * Shares the value -1 with the initial configState, so storing it makes getConfigArgs return
	 * null again.
	 */
	private static final int ERR_FAILURE = -1;

	/**
	 * Returned when no config ended up applied: a null config or an exception in autoConfig(int,
	 * Context) and autoFix, or both branches of autoConfig(Context) falling through.
	 */
	private static final int ERR_NO_CONFIG = 2;

	/**
	 * getConfigArgs returns null while this is -1; doConfig sets RESULT_SUCCESS once a config has
	 * been applied.
	 */
	private static int configState = -1;

	/**
	 * When true, every apply and send helper calls delegateClass by reflection instead of
	 * DovilaApi; set by setDelegate and cleared by reset.
	 */
	private static boolean useDelegate = FLAG_DISABLED;

	/**
	 * Read only while useDelegate is true; its methods must be static and declared on this class
	 * itself, since getDeclaredMethod skips inherited methods and invoke is given the Class object
	 * as receiver.
	 */
	private static Class delegateClass = null;

	/**
	 * Mode value that selects the I/mobileConfig3675.xml asset and the config3675 cache.
	 */
	private static final int MODE_3675 = 0;

	private static final int MODE_14700 = 3;

	/**
	 * Set by applyConfigXml and the autoConfig paths; as an int field it starts at 0, which is
	 * MODE_3675.
	 */
	private static int activeMode;

	/**
	 * Filled by loadConfig and applyConfigXml; autoConfig and autoFix use it instead of reparsing
	 * the asset while it is non-null.
	 */
	private static MobileConfig config3675;

	private static MobileConfig config14700;

	private static final String CONFIG_3675_PATH = "I/mobileConfig3675.xml";

	private static final String CONFIG_14700_PATH = "I/mobileConfig14700.xml";

	/**
	 * Applies the same settings as doConfig in the same order, but sends no response-delay frames
	 * and never updates configState. A value equal to "n" is skipped; the first helper returning
	 * false ends the run with ERR_FAILURE, leaving earlier settings in place. Integer.valueOf
	 * throws NumberFormatException for non-numeric text, and nothing here catches it.
	 */
	protected static int checkConfig(MobileConfig config) {
	    String arg = config.getMinAmplitude();
	    if (!arg.equals("n")) {
	        if (!applyMinAmplitude(Integer.valueOf(arg)))
	            return ERR_FAILURE;
	    }
	    arg = config.getPCMBuffer();
	    if (!arg.equals("n")) {
	        if (!applyPcmBuffer(Integer.valueOf(arg)))
	            return ERR_FAILURE;
        }
	    arg = config.getSampleRate();
	    if (!arg.equals("n")) {
	        if (!applySampleRate(Integer.valueOf(arg)))
	            return ERR_FAILURE;
        }
	    arg = config.getTimeout();
	    if (!arg.equals("n")) {
	        if (!applyTimeout(Integer.valueOf(arg)))
	            return ERR_FAILURE;
        }
	        arg = config.getPlayDelay();
	        if (!arg.equals("n")) {
	            if (!applyPlayDelay(Integer.valueOf(arg)))
	                return ERR_FAILURE;
            }
	        arg = config.getInitTrackArgs();
	        if (!arg.equals("n")) {
	            if (!applyInitTrackBuffer(Integer.valueOf(arg)))
	                return ERR_FAILURE;
            }
	        arg = config.getMaxAmplitude();
	        if (!arg.equals("n")) {
	            if (!applyMaxAmplitude(Integer.valueOf(arg)))
	                return ERR_FAILURE;
            }
	        arg = config.getPreLength();
	        if (!arg.equals("n")) {
	            if (!applyPreLength(Integer.valueOf(arg)))
	                return ERR_FAILURE;
            }
	        arg = config.getEndLength();
	        if (!arg.equals("n")) {
	            if (!applyEndLength(Integer.valueOf(arg)))
	                return ERR_FAILURE;
            }
        return RESULT_SUCCESS;
	}

	/**
	 * Parses the mode's asset afresh on every call, overwrites that mode's cache with the
	 * handler's result and returns it. Modes other than 0 and 3 parse nothing, log and return
	 * null, leaving both caches unchanged. Asset and parse errors propagate to the caller.
	 */
	public static MobileConfig loadConfig(int mode, Context ctx)
            throws IOException, ParserConfigurationException, SAXException {
        AssetManager amg = ctx.getAssets();
        if (mode == MODE_3675) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader xr = parser.getXMLReader();
            MobileCfgHandler handler = new MobileCfgHandler();
            xr.setContentHandler(handler);
            // AssetManager.open throws IOException when the asset is absent, before the cache is
            // touched.
            xr.parse(new InputSource(amg.open(CONFIG_3675_PATH)));
            config3675 = handler.getMobileConfig();
            return config3675;
        } else if (mode == MODE_14700) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader xr = parser.getXMLReader();
            MobileCfgHandler handler = new MobileCfgHandler();
            xr.setContentHandler(handler);
            xr.parse(new InputSource(amg.open(CONFIG_14700_PATH)));
            config14700 = handler.getMobileConfig();
            return config14700;
        }
        Log.d("DovilaConfig", "getConfigInfo finish...");
        return null;
    }

	/**
	 * Prints 0 and touches none of the static state.
	 */
	public static void main(String[] args) {
		System.out.print(0);
	}

	public static String getVersion() {
		return "V1.00.00.B1172";
	}

	/**
	 * Always reads the 3675 asset, whatever activeMode holds; the string concatenation turns a
	 * null summary into the text "null" rather than returning null.
	 */
	public static String loadConfigSummary(Context ctx)
            throws IOException, ParserConfigurationException, SAXException {
        AssetManager amg = ctx.getAssets();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        XMLReader xr = parser.getXMLReader();
        MobileCfgHandler handler = new MobileCfgHandler();
        xr.setContentHandler(handler);
        xr.parse(new InputSource(amg.open(CONFIG_3675_PATH)));
        return "" + handler.getSummary();
    }

	/**
	 * Routes later helper calls back to DovilaApi; settings already applied through the delegate
	 * are not undone.
	 */
	public static void reset() {
		useDelegate = FLAG_DISABLED;
		delegateClass = null;
	}

	/**
	 * Once set, each helper looks up its method on clz by name and parameter types; a missing
	 * method or a null clz surfaces as a caught exception and a false return, which makes doConfig
	 * return ERR_FAILURE.
	 */
	public static void setDelegate(Class clz) {
		useDelegate = FLAG_ENABLED;
		delegateClass = clz;
	}

	/**
	 * Parses caller XML and stores the result as that mode's cache, replacing any asset-based
	 * config; the settings are applied at once only when the config's immediate value is exactly
	 * "true". activeMode is assigned before the mode is checked, so an unknown mode still changes
	 * it while storing nothing.
	 */
	public static void applyConfigXml(String xmlContent, int mode,
                                      Context ctx) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        XMLReader xr = parser.getXMLReader();
        // the XML comes from the caller, so external entities are not resolved
        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        MobileCfgHandler handler = new MobileCfgHandler();
        xr.setContentHandler(handler);
        StringReader sr = new StringReader(xmlContent);
        xr.parse(new InputSource(sr));
        activeMode = mode;
        if (mode == MODE_3675) {
            config3675 = handler.getMobileConfig();
            if (config3675 != null) {
                String immediate = config3675.getImmediate();
                // equals is case-sensitive, so "TRUE" or "True" leaves the config stored but
                // unapplied until an autoConfig call.
                if (immediate.equals("true")) {
                    // autoConfig finds the cache just stored non-null, so it applies this parsed
                    // XML rather than the asset; its return code is dropped here.
                    autoConfig(mode, ctx);
                }
            }
        } else if (mode == MODE_14700) {
            config14700 = handler.getMobileConfig();
            if (config14700 != null) {
                String immediate = config14700.getImmediate();
                if (immediate.equals("true")) {
                    autoConfig(mode, ctx);
                }
            }
        }
    }

	/**
	 * Writes a 7-byte frame into data, which must hold at least 7 bytes: five header bytes with
	 * mode in byte 3, then value as a big-endian pair in bytes 5 and 6. Both branches give the
	 * same bytes for 0 to 255; 300 gives 1 and 44, and bits above the low 16 are dropped.
	 */
	private static void fillSetHeader(byte[] data, int mode, int value) {
	    data[0] = -16;
        data[1] = -58;
        data[2] = 0;
        data[3] = (byte) mode;
        data[4] = 2;
        if (value < 255) {
            data[5] = 0;
            data[6] = (byte) value;
        } else {
            data[5] = (byte) (value >> 8 & 0xFF);
            data[6] = (byte) (value & 0xFF);
        }
    }

    /**
     * Builds a new 7-byte frame laid out like fillSetHeader's, with byte 3 fixed at 0 and a
     * different byte 1; mode is packed big-endian into bytes 5 and 6, so 3 gives 0x00, 0x03 and
     * 1000 gives 0x03, 0xE8.
     */
    public static byte[] buildQueryCommand(int mode) {
        byte[] data = new byte[7];
        data[0] = -16;
        data[1] = -57;
        data[2] = 0;
        data[3] = 0;
        data[4] = 2;
        if (mode < 255) {
            data[5] = 0;
            data[6] = (byte) mode;
        } else {
            data[5] = (byte) (mode >> 8 & 0xFF);
            data[6] = (byte) (mode & 0xFF);
        }
        return data;
	}

    /**
     * Returns a fresh array holding the same bytes fillSetHeader writes for mode 0; value 512 ends
     * in 0x02, 0x00.
     */
    public static byte[] buildSetCommand(int value) {
        byte[] data = new byte[7];
        data[0] = -16;
        data[1] = -58;
        data[2] = 0;
        data[3] = 0;
        data[4] = 2;
        if (value < 255) {
            data[5] = 0;
            data[6] = (byte) value;
        } else {
            data[5] = (byte) (value >> 8 & 0xFF);
            data[6] = (byte) (value & 0xFF);
        }
        return data;
    }

    /**
     * Prefixes command with a 5-byte header whose last byte holds the payload length, then copies
     * the payload from index 5, so a 7-byte command gives a 12-byte frame with byte 4 set to 7.
     * The length is cast to byte, so lengths over 127 read as negative and over 255 wrap, 300
     * being stored as 44; a null command throws NullPointerException.
     */
    public static byte[] wrapCommand(byte[] command) {
        byte[] data = new byte[(5 + command.length)];
        data[0] = -16;
        data[1] = -61;
        data[2] = 0;
        data[3] = 0;
        data[4] = (byte) command.length;
        for (int i = 0; i < command.length; i++) {
            data[(i + 5)] = command[i];
        }
        return data;
    }

    /**
     * Applies the cached config for mode, loading the asset first when the cache is empty, and
     * returns doConfig's result: RESULT_SUCCESS, or ERR_FAILURE when a setting was rejected, in
     * which case configState keeps its earlier value. An unknown mode returns -2; a null config or
     * an exception from doConfig, such as a non-numeric value, ends with configState set to
     * ERR_FAILURE and ERR_NO_CONFIG returned. Exceptions from loadConfig propagate before the
     * timeout is touched.
     */
    public static int autoConfig(int mode, Context cxt)
            throws IOException, ParserConfigurationException, SAXException {
        MobileConfig config = null;

        if (mode == MODE_3675) {
            Log.d("DovilaConfig", "autoConfig 3675!");
            if (config3675 == null) {
                config = loadConfig(mode, cxt);
            } else
                config = config3675;
        } else if (mode == MODE_14700) {
            Log.d("DovilaConfig", "autoConfig 14700!");
            if (config14700 == null) {
                config = loadConfig(mode, cxt);
            } else
                config = config14700;
        } else {
            configState = ERR_FAILURE;
            return -2; // unknown mode;
        }
        // Assigned before applying, so a later getConfigArgs reads the asset of the mode just
        // configured.
        activeMode = mode;
        // Uses a 1000 timeout while configuring; every path below puts back 3000 unless the
        // config applied its own.
        DovilaApi.setTimeOut(1000);
        if (config != null) {
            try {
                return doConfig(config);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block runs even after the return inside try, so this check also
                // happens on success.
                if (Config.timeOut == 1000) DovilaApi.setTimeOut(3000);
            }
        } else {
            DovilaApi.setTimeOut(3000);
        }
        configState = ERR_FAILURE;
        return ERR_NO_CONFIG;
	}

	/**
	 * Mirrors autoConfig(int, Context), including the timeout handling and return codes, but
	 * applies the config through checkConfig, which sends no response frames and leaves
	 * configState unchanged on success. Its log lines read the same as autoConfig's.
	 */
	public static int autoFix(int mode, Context cxt)
            throws IOException, ParserConfigurationException, SAXException {
        MobileConfig config = null;

        if (mode == MODE_3675) {
            Log.d("DovilaConfig", "autoConfig 3675!");
            if (config3675 == null) {
                config = loadConfig(mode, cxt);
            } else
                config = config3675;
        } else if (mode == MODE_14700) {
            Log.d("DovilaConfig", "autoConfig 14700!");
            if (config14700 == null) {
                config = loadConfig(mode, cxt);
            } else
                config = config14700;
        } else {
            configState = ERR_FAILURE;
            return -2; // unknown mode;
        }
        activeMode = mode;
        DovilaApi.setTimeOut(1000);
        if (config != null) {
            try {
                return checkConfig(config);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (Config.timeOut == 1000) DovilaApi.setTimeOut(3000);
            }
        } else {
            DovilaApi.setTimeOut(3000);
        }
        configState = ERR_FAILURE;
        return ERR_NO_CONFIG;
    }

    /**
     * Tries the 14700 asset first: it initialises the SDK with that config's sample rate, or 44100
     * when the value is "n", and applies the config when changeBaudrate succeeds. The 3675 asset
     * is used only when the 14700 config's support_3675_only value is "s" in either case and the
     * 3675 config gives a sample rate. Unlike autoConfig(int, Context), nothing here catches
     * exceptions or changes the timeout.
     */
    public static int autoConfig(Context cxt)
            throws IOException, ParserConfigurationException, SAXException {
        String model = Build.MODEL;
        boolean support_3675_only = false;

        MobileConfig config = loadConfig(MODE_14700, cxt);
        if (config != null) {
            String _only = config.get_support_3675_only();
            _only = _only.toLowerCase();
            // toLowerCase makes "S" and "s" both count; any other text, including "n", keeps the
            // 3675 fallback off.
            support_3675_only = "s".equals(_only);
            int rate1 = "n".equals(config.getSampleRate()) ? 44100
                    : Integer.valueOf(config.getSampleRate());
            DovilaApi.initSDK(MODE_14700, rate1);
            boolean ret = DovilaApi.changeBaudrate(MODE_14700);
            if (ret) {
                activeMode = MODE_14700;
                // The SDK stays initialised for 14700 with rate1 whatever doConfig returns, and
                // that result goes straight to the caller.
                return doConfig(config);
            }
        }
        // Parsed even when support_3675_only is false, so config3675 is refreshed on every call
        // that reaches this line.
        MobileConfig cfg3675 = loadConfig(MODE_3675, cxt);
        if (support_3675_only && cfg3675 != null && !"n".equals(cfg3675.getSampleRate())) {
            DovilaApi.initSDK(MODE_3675,
                    Integer.valueOf(cfg3675.getSampleRate()));
            boolean ret1 = DovilaApi.changeBaudrate(MODE_3675);
            if (ret1) {
                activeMode = MODE_3675;
                return doConfig(cfg3675);
            }
        }
        // Reached when both changeBaudrate calls failed or were skipped; this last initSDK leaves
        // the SDK set for mode 3 at 44100.
        DovilaApi.initSDK(MODE_14700, 44100);
        configState = ERR_FAILURE;
        return ERR_NO_CONFIG;
    }

    /**
     * Returns true when the call completed without throwing and false after printing any
     * exception; in delegate mode that covers a missing changeSampleRate(int), a null
     * delegateClass and exceptions from the invoked method, which arrive wrapped in
     * InvocationTargetException.
     */
    private static boolean applySampleRate(int sampleRate) {
        try {
            if (useDelegate == FLAG_DISABLED) {
                DovilaApi.changeSampleRate(sampleRate);
            } else if (useDelegate == FLAG_ENABLED) {
                Method setInitBufferArgsMethod = delegateClass.getDeclaredMethod(
                        "changeSampleRate", Integer.TYPE);
                setInitBufferArgsMethod.invoke(delegateClass, sampleRate);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * Routed like applySampleRate; in delegate mode the delegate's setTimeOut(int) gets the value,
     * while autoConfig has already set DovilaApi's timeout to 1000 beforehand.
     */
    private static boolean applyTimeout(int timeout) {
        try {
            if (useDelegate == FLAG_DISABLED) {
                DovilaApi.setTimeOut(timeout);
            } else if (useDelegate == FLAG_ENABLED) {
                Method setInitBufferArgsMethod = delegateClass.getDeclaredMethod(
                        "setTimeOut", Integer.TYPE);
                setInitBufferArgsMethod.invoke(delegateClass, timeout);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * Called first in both doConfig and checkConfig, so a false result here stops every later
     * setting.
     */
    private static boolean applyMinAmplitude(int amplitude) {

        try {
            if (useDelegate == FLAG_DISABLED) {
                DovilaApi.setMinAvailableAmplitude(amplitude);
            } else if (useDelegate == FLAG_ENABLED) {
                Method setInitBufferArgsMethod = delegateClass.getDeclaredMethod(
                        "setMinAvailableAmplitude", Integer.TYPE);
                setInitBufferArgsMethod.invoke(delegateClass, amplitude);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * Passes the buffer value on, then uninitialises and reinitialises audio through the same
     * route. If either audio step throws, false is returned even though the new buffer value was
     * already passed on, and doConfig stops with ERR_FAILURE.
     */
    private static boolean applyPcmBuffer(int pcmBuffer) {
        try {
            if (useDelegate == FLAG_DISABLED) {
                DovilaApi.setInitBufferArgs(pcmBuffer);
            } else if (useDelegate == FLAG_ENABLED) {
                Method setInitBufferArgsMethod = delegateClass.getDeclaredMethod(
                        "setInitBufferArgs", Integer.TYPE);
                setInitBufferArgsMethod.invoke(delegateClass, pcmBuffer);
            }
            if (useDelegate == FLAG_DISABLED) {
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
            } else if (useDelegate == FLAG_ENABLED) {
                Method uninitAudioMethod = delegateClass.getDeclaredMethod(
                        "uninitAudio");
                uninitAudioMethod.invoke(delegateClass);
                Method initAudioMethod = delegateClass.getDeclaredMethod("initAudio");
                initAudioMethod.invoke(delegateClass);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sends a 7-byte set frame with mode byte 0 and the delay in bytes 5 and 6 through
     * transCommand, with a 7-byte reply buffer. Success means transCommand returned a positive
     * count; zero, a negative count or a thrown exception all give false. In delegate mode the
     * method needs the signature transCommand(byte[], int, byte[]) returning an int.
     */
    private static boolean sendResponseDelay(int delay) {
        int ret = 0;
        System.out.println("call setResponseDelay(" + delay + ")");
        try {
            byte[] in = new byte[7];
            byte[] out = new byte[7];
            fillSetHeader(in, 0, delay);
            if (useDelegate == FLAG_DISABLED) {
                ret = DovilaApi.transCommand(in, in.length, out);
            } else if (useDelegate == FLAG_ENABLED) {
                Method transCommandMethod = delegateClass.getDeclaredMethod(
                        "transCommand", byte[].class, Integer.TYPE, byte[].class);
                // A null result from invoke throws NullPointerException when unboxed into ret; it
                // is caught below and reported as false.
                ret = (Integer) transCommandMethod.invoke(delegateClass, in,
                        in.length, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (ret > 0) {
            return true;
        }
        return false;
    }

    /**
     * The value, named delay here, is packed through buildQueryCommand, so this frame differs from
     * sendResponseDelay's in byte 1, and the reply buffer is 260 bytes. Success again means
     * transCommand returned a positive count.
     */
    private static boolean sendResponsePreLength(int delay) {
        int ret = 0;
        System.out.println("call setResponsePreLength(" + delay + ")");
        byte[] in = new byte[260];
        byte[] cmdSet = buildQueryCommand(delay);
        try {

            if (useDelegate == FLAG_DISABLED) {
                ret = DovilaApi.transCommand(cmdSet, cmdSet.length, in);
            } else if (useDelegate == FLAG_ENABLED) {
                Method transCommandMethod = delegateClass.getDeclaredMethod(
                        "transCommand", byte[].class, Integer.TYPE, byte[].class);
                ret = (Integer) transCommandMethod.invoke(delegateClass, cmdSet,
                        cmdSet.length, in);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (ret > 0) {
            return true;
        }
        return false;
    }

    /**
     * Routed like applySampleRate, through setPlayDelay(int).
     */
    private static boolean applyPlayDelay(int delay) {
        try {
            if (useDelegate == FLAG_DISABLED) {
                DovilaApi.setPlayDelay(delay);
            } else if (useDelegate == FLAG_ENABLED) {
                Method setPlayDelayMethod = delegateClass.getDeclaredMethod(
                        "setPlayDelay", Integer.TYPE);
                setPlayDelayMethod.invoke(delegateClass, delay);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same set-then-reinitialise order as applyPcmBuffer, using setInitTrackBufferArgs(int); since
     * doConfig calls it after the PCM buffer step, audio is reinitialised twice when both buffer
     * values are given.
     */
    private static boolean applyInitTrackBuffer(int buffer) {
        try {
            if (useDelegate == FLAG_DISABLED) {
                DovilaApi.setInitTrackBufferArgs(buffer);
            } else if (useDelegate == FLAG_ENABLED) {
                Method setInitTrackBufferArgsMethod = delegateClass
                        .getDeclaredMethod("setInitTrackBufferArgs", Integer.TYPE);
                setInitTrackBufferArgsMethod.invoke(delegateClass, buffer);
            }
            if (useDelegate == FLAG_DISABLED) {
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
            } else if (useDelegate == FLAG_ENABLED) {
                Method uninitAudioMethod = delegateClass.getDeclaredMethod(
                        "uninitAudio");
                uninitAudioMethod.invoke(delegateClass);
                Method initAudioMethod = delegateClass.getDeclaredMethod("initAudio");
                initAudioMethod.invoke(delegateClass);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Routed like applySampleRate, through setMaxAmplitude(int).
     */
    private static boolean applyMaxAmplitude(int amplitude) {
        try {
            if (useDelegate == FLAG_DISABLED) {
                DovilaApi.setMaxAmplitude(amplitude);
            } else if (useDelegate == FLAG_ENABLED) {
                Method setMaxAmplitudeArgsMethod = delegateClass
                        .getDeclaredMethod("setMaxAmplitude", Integer.TYPE);
                setMaxAmplitudeArgsMethod.invoke(delegateClass, amplitude);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Routed like applySampleRate through setPreLength(int); its value comes from the config's
     * pre-length field, not the response pre-length that sendResponsePreLength sends.
     */
    private static boolean applyPreLength(int preLength) {
        try {
            if (useDelegate == FLAG_DISABLED) {
                DovilaApi.setPreLength(preLength);
            } else if (useDelegate == FLAG_ENABLED) {
                Method setPreLengthArgsMethod = delegateClass.getDeclaredMethod(
                        "setPreLength", Integer.TYPE);
                setPreLengthArgsMethod.invoke(delegateClass, preLength);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Routed like applySampleRate through setEndLength(int); it is the last step whose failure
     * makes doConfig or checkConfig return ERR_FAILURE.
     */
    private static boolean applyEndLength(int endLength) {
        try {
            if (useDelegate == FLAG_DISABLED) {
                DovilaApi.setEndLength(endLength);
            } else if (useDelegate == FLAG_ENABLED) {
                Method setEndLengthArgsMethod = delegateClass.getDeclaredMethod(
                        "setEndLength", Integer.TYPE);
                setEndLengthArgsMethod.invoke(delegateClass, endLength);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Applies each config value that is not "n" in a fixed order that puts the PCM buffer and
     * sample rate before the first response-delay frame, and returns ERR_FAILURE at the first
     * rejected step without touching configState. After the checked steps it sends the
     * response-delay and response-pre-length frames, then marks configState RESULT_SUCCESS. A
     * non-numeric value throws NumberFormatException out of this method.
     */
    protected static int doConfig(MobileConfig config) {

        String arg = config.getMinAmplitude();
        if (!arg.equals("n")) {
            if (!applyMinAmplitude(Integer.valueOf(arg)))
                return ERR_FAILURE;
        }

        arg = config.getPCMBuffer();
        if (!arg.equals("n")) {
            if (!applyPcmBuffer(Integer.valueOf(arg)))
                return ERR_FAILURE;
        }

        arg = config.getSampleRate();
        if (!arg.equals("n")) {
            if (!applySampleRate(Integer.valueOf(arg)))
                return ERR_FAILURE;
        }

        // This first response-delay frame uses the config's separate first-delay value and, unlike
        // the later loop, a failure here aborts the run.
        arg = config.getResponseDelayFir();
        if (!arg.equals("n")) {
            if (!sendResponseDelay(Integer.valueOf(arg)))
                return ERR_FAILURE;
        }
        arg = config.getTimeout();
        if (!arg.equals("n")) {
            if (!applyTimeout(Integer.valueOf(arg)))
                return ERR_FAILURE;
        }
        arg = config.getPlayDelay();
        if (!arg.equals("n")) {
            if (!applyPlayDelay(Integer.valueOf(arg)))
                return ERR_FAILURE;
        }
        arg = config.getInitTrackArgs();
        if (!arg.equals("n")) {
            if (!applyInitTrackBuffer(Integer.valueOf(arg)))
                return ERR_FAILURE;
        }
        arg = config.getMaxAmplitude();
        if (!arg.equals("n")) {
            if (!applyMaxAmplitude(Integer.valueOf(arg)))
                return ERR_FAILURE;
        }
        arg = config.getPreLength();
        if (!arg.equals("n")) {
            if (!applyPreLength(Integer.valueOf(arg)))
                return ERR_FAILURE;
        }
        arg = config.getEndLength();
        if (!arg.equals("n")) {
            if (!applyEndLength(Integer.valueOf(arg)))
                return ERR_FAILURE;
        }
        wrapCommand(new byte[]{});

        // Two passes, each sending delay then pre-length; a false result from either send is
        // ignored, so these frames cannot change the return value.
        for (int i = 0; i < 2; i++) {
            arg = config.getResponseDelay();
            if (!arg.equals("n")) {
                sendResponseDelay(Integer.valueOf(arg));
            }
            arg = config.getResponsePreLength();
            if (!arg.equals("n")) {
                sendResponsePreLength(Integer.valueOf(arg));
            }
        }
        configState = RESULT_SUCCESS;
        return RESULT_SUCCESS;

    }

	/**
	 * Parses the mode's asset afresh and returns the handler's whole config list rather than one
	 * MobileConfig; neither cache is updated. Unknown modes log and return null.
	 */
	public static List getAllConfigInfo(int mode, Context ctx)
			throws IOException, ParserConfigurationException, SAXException {
		AssetManager amg = ctx.getAssets();
		if (mode == MODE_3675) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xr = parser.getXMLReader();
			MobileCfgHandler handler = new MobileCfgHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(amg.open(CONFIG_3675_PATH)));
			return handler.getConfigList();
		} else if (mode == MODE_14700) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xr = parser.getXMLReader();
			MobileCfgHandler handler = new MobileCfgHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(amg.open(CONFIG_14700_PATH)));
			return handler.getConfigList();
		}
		Log.d("DovilaConfig", "getConfigInfo finish...");
		return null;
	}

    /**
     * Returns null until a config has been applied, and again after any path stores ERR_FAILURE.
     * Otherwise it reparses the asset for activeMode, overwriting that mode's cache, and returns
     * eight values in doConfig's order, stopping before pre- and end-length; values applied from
     * applyConfigXml are therefore not what it reports.
     */
    public static String[] getConfigArgs(Context ctx)  throws IOException, ParserConfigurationException, SAXException{
        if (configState == -1){
            return null;
        }else{
            // Any activeMode other than 0 reads the 14700 asset.
            if (activeMode == MODE_3675){
                MobileConfig configArgs =  loadConfig(MODE_3675, ctx);
                return  new String[]{
                        configArgs.getMinAmplitude(),
                        configArgs.getPCMBuffer(),
                        configArgs.getSampleRate(),
                        configArgs.getResponseDelayFir(),
                        configArgs.getTimeout(),
                        configArgs.getPlayDelay(),
                        configArgs.getInitTrackArgs(),
                        configArgs.getMaxAmplitude(),
                };
            }else{
                MobileConfig configArgs =  loadConfig(MODE_14700, ctx);
                return  new String[]{
                        configArgs.getMinAmplitude(),
                        configArgs.getPCMBuffer(),
                        configArgs.getSampleRate(),
                        configArgs.getResponseDelayFir(),
                        configArgs.getTimeout(),
                        configArgs.getPlayDelay(),
                        configArgs.getInitTrackArgs(),
                        configArgs.getMaxAmplitude(),
                };
            }


        }
    }
}
