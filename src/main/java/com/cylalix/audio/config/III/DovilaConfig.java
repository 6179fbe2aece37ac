/*
 * Picks and applies audio driver settings for one of two modes, MODE_3675 (0) and MODE_14700 (3).
 * The settings come from XML assets or an XML string and are parsed into MobileConfig objects.
 * selectAndApplyConfig tries MODE_14700 first and falls back to MODE_3675, while autoConfig,
 * autoConfigBasic and parseConfig apply a mode the caller names; each ends in doConfig or
 * applyBasicConfig, which push each item through a private apply method. Static state is shared by
 * all calls: two cached configs, the last configured mode, the active mode and an optional driver
 * class reached by reflection instead of DovilaApi. doConfig reads lastConfigMode, so callers set
 * it before applying. Static helpers also build the byte frames that are sent through
 * transCommand.
 */
package com.cylalix.audio.config.III;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.III.DovilaApi;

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

/**
 * the class implements the function that auto config the parameter used by driver.
 *
 */
public class DovilaConfig extends Activity {
    /**
     * The two mode values accepted by loadConfig, autoConfig, parseConfig and getAllConfigInfo;
     * any other int is treated as unsupported or yields null.
     */
    private static final int MODE_3675 = 0;
    private static final int MODE_14700 = 3;

    /**
     * Return codes of the config methods: 1 when every item applied, -1 when an apply step failed,
     * -2 for an unknown mode, and 2 when no config could be applied. Only RESULT_SUCCESS is
     * public, so callers compare the other codes by their literal values.
     */
    public static final int RESULT_SUCCESS = 1;
    private static final int RESULT_ERROR = -1;
    private static final int RESULT_UNSUPPORTED = -2;
    private static final int RESULT_NO_CONFIG = 2;
    /**
     * When true, every apply method looks up and calls its driver method on driverClass by
     * reflection instead of calling DovilaApi directly; setDriverClass and reset keep the two
     * fields in step.
     */
    private static boolean usingCustomDriver;
    private static Class driverClass;

    private static final boolean SUPPORT_FLAG_ON  = true;
    private static final boolean SUPPORT_FLAG_OFF = false;

    /**
     * 当前生效配置项为3675还是14700
     */
    private static int activeMode = -1;
    /**
     * 最近一次读取配置项的模式3675还是14700
     */
    private static int lastConfigMode;

    /**
     * Cached parsed configs, one per mode. loadConfig and parseConfig write them; autoConfig and
     * autoConfigBasic read them, and load from the asset only while they are null.
     */
    private static MobileConfig config3675 = null; 
    private static MobileConfig config14700  = null;
    
    /**
     * Asset paths relative to the app's assets folder, opened through AssetManager; a missing
     * asset makes the load methods throw IOException.
     */
    private static final String CONFIG_3675_ASSET = "III/mobileConfig3675.xml" ;
    private static final String CONFIG_14700_ASSET = "III/mobileConfig14700.xml";

    /**
     * 初始化音频驱动，并自动选择合适的3675配置或者14700配置
     * @return RESULT_SUCCESS 选择配置成功
     *         RESULT_NO_CONFIG 找不到合适的配置
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public static int selectAndApplyConfig(Context context) throws IOException, ParserConfigurationException,
            SAXException {
    	// model is read here but not used by the selection below.
    	String model = Build.MODEL;  //获取本机型号
    	// The MODE_14700 asset is always parsed first, so a missing or malformed asset throws out
    	// of this method before any fallback is tried.
    	MobileConfig loopConfig = loadConfig(MODE_14700, context);
    	boolean bUc3Supported;
    	if(null != loopConfig){
    		// The 3675 fallback is allowed only when the MODE_14700 config's support_3675_only
    		// item is "s", compared case-insensitively (so "S" also counts).
    		bUc3Supported = "s".equals(loopConfig.get_support_3675_only().toLowerCase()); //判断是否只支持3675
    		//初始化并切换波特率
    		DovilaApi.initSDK(MODE_14700,"n".equals(loopConfig.getSampleRate())?44100:Integer.valueOf(loopConfig.getSampleRate()).intValue());
    		// The driver is initialised first with the config's sample rate, or with 44100 when
    		// the item is "n". A non-numeric rate makes Integer.valueOf throw
    		// NumberFormatException, which propagates to the caller. Only if the baud rate switch
    		// succeeds is this mode recorded and applied.
    		if(DovilaApi.changeBaudrate(MODE_14700)){
    			// Must be set before doConfig, which copies lastConfigMode into activeMode on
    			// success.
    			lastConfigMode = MODE_14700;
    			return doConfig(loopConfig);
    		}
    	}else{
    		bUc3Supported = false;
    	}
    	
    	// The MODE_3675 asset is parsed even when the fallback is not allowed, so its absence
    	// still throws IOException here.
    	MobileConfig uc3Config = loadConfig(MODE_3675, context);
    	//小卡
    	if(bUc3Supported && null != uc3Config && !"n".equals(uc3Config.getSampleRate())){
    		DovilaApi.initSDK(MODE_3675, Integer.valueOf(uc3Config.getSampleRate()).intValue());
    		if(DovilaApi.changeBaudrate(MODE_3675)){
        		lastConfigMode = MODE_3675;
            	return doConfig(uc3Config);
    		}
    	}
    	
    	//设置默认波特率
    	DovilaApi.initSDK(MODE_14700, 44100);//初始波特率 44100
    	activeMode = -1;
    	return RESULT_NO_CONFIG;
    }
    
    /**
     * apply the basic config items to the driver
     * @param config
     * @return RESULT_SUCCESS or RESULT_ERROR
     */
    protected static int applyBasicConfig(MobileConfig config)
    {
        // Each item is skipped when its string is "n". Otherwise it is parsed with
        // Integer.valueOf, and a non-numeric value throws NumberFormatException to the caller. The
        // first apply step that returns false stops the method with RESULT_ERROR; items already
        // applied stay in effect. Unlike doConfig, this method skips the response delay items and
        // leaves activeMode unchanged.
        String value = config.getMinAmplitude();
        if(!value.equals("n"))
        {
            if (!applyMinAmplitude(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }
        
        value = config.getPCMBuffer();
        if(!value.equals("n"))
        {
            if (!applyPcmBuffer(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }
        
        value = config.getSampleRate();
        if(!value.equals("n"))
        {
            if (!applySampleRate(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }
        
        value = config.getTimeout();
        if(!value.equals("n"))
        {
            if (!applyTimeout(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }
        
        value = config.getPlayDelay();
        if(!value.equals("n"))
        {
            if (!applyPlayDelay(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }
        
        value = config.getInitTrackArgs();
        if(!value.equals("n"))
        {
            if (!applyInitTrackArgs(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }
        
        value = config.getMaxAmplitude();
        if(!value.equals("n"))
        {
            if (!applyMaxAmplitude(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }
        
        value = config.getPreLength();
        if(!value.equals("n"))
        {
            if (!applyPreLength(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }
        
        value = config.getEndLength();
        if(!value.equals("n"))
        {
            if (!applyEndLength(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }
        
        return RESULT_SUCCESS;
    }

    /*
     * load and cache the config of the given mode from the assets
     */
    public static MobileConfig loadConfig(int mode, Context context) throws IOException,
            ParserConfigurationException, SAXException 
    {
        // Each call opens and parses the asset again and overwrites the matching cache field. This
        // means any config installed earlier by parseConfig is replaced by the asset's contents.
        AssetManager assetManager = context.getAssets();
        if (mode == MODE_3675) 
        {
            //config for 3675
            SAXParserFactory saxF = SAXParserFactory.newInstance();
            SAXParser saxParser = saxF.newSAXParser();
            XMLReader xmlR = saxParser.getXMLReader();
            ConfigXmlHandler xmlHandler = new ConfigXmlHandler();
            xmlR.setContentHandler(xmlHandler);

            xmlR.parse(new InputSource(assetManager.open(CONFIG_3675_ASSET)));

            config3675 = xmlHandler.getMobileConfig();
            return config3675;
        } else if(mode == MODE_14700) {
            //config for 14700
            SAXParserFactory saxF = SAXParserFactory.newInstance();
            SAXParser saxParser = saxF.newSAXParser();
            XMLReader xmlR = saxParser.getXMLReader();
            ConfigXmlHandler xmlHandler = new ConfigXmlHandler();
            xmlR.setContentHandler(xmlHandler);

            xmlR.parse(new InputSource(assetManager.open(CONFIG_14700_ASSET)));

            config14700 = xmlHandler.getMobileConfig();
            return config14700;
        }
        
        // Reached only for a mode other than MODE_3675 or MODE_14700; the caches are then left
        // untouched.
        Log.d("DovilaConfig", "getConfigInfo finish...");
        return null;
    }

    /**
     * 恢复使用默认驱动，对应之前调用过setDriverClass（）。
     */
    public static void reset()
    {
        // Later apply calls go back to DovilaApi; settings already pushed to the custom driver are
        // not undone.
        usingCustomDriver = false;
        driverClass = null;
    }

    /**
     * 设置使用定制的音频驱动类，而非默认驱动。后续的驱动API调用将使用此类。
     * 要恢复使用默认驱动，调用reset()
     * @param driverClass 音频驱动类
     */
    public static void setDriverClass(Class driverClass)
    {
        // Apply methods find driver methods with getDeclaredMethod. The class must declare them
        // itself, with exactly the parameter types used below. A missing method makes the apply
        // step return false, and the config call then returns RESULT_ERROR.
        usingCustomDriver = true;
        DovilaConfig.driverClass = driverClass;
    }

    /**
     * Parses a caller-supplied XML string with the same handler as the assets and stores the
     * result in the cache for the given mode.
     */
    public static void parseConfig(String xml, int mode, Context context) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory saxF = SAXParserFactory.newInstance();
        SAXParser saxParser = saxF.newSAXParser();
        XMLReader xmlR = saxParser.getXMLReader();
        ConfigXmlHandler xmlHandler = new ConfigXmlHandler();
        xmlR.setContentHandler(xmlHandler);
        StringReader sr = new StringReader(xml);
        xmlR.parse(new InputSource(sr));
        // Recorded before the mode check, so an unknown mode still changes lastConfigMode even
        // though no cache is written.
        lastConfigMode = mode;//保存最近一次配置的模式
        if (mode == MODE_3675) {
            config3675 = xmlHandler.getMobileConfig();
            // Only the exact string "true" triggers an immediate apply; autoConfig then uses the
            // config just cached, and its result code is discarded.
            if (config3675 != null && config3675.getImmediate().equals("true")) {
                autoConfig(mode, context);
            }
        } else if (mode == MODE_14700) {
            config14700 = xmlHandler.getMobileConfig();
            if (config14700 != null && config14700.getImmediate().equals("true")) {
                autoConfig(mode, context);
            }
        }
    }

    /**
     * Prints the MODE_3675 value (0) to standard output; it needs no Context and touches no driver
     * state.
     */
    public static void main(String[] args) {
        System.out.print(MODE_3675);
    }

    /*
     * auto config the driver for the given mode: use the cached config or load it,
     * then apply it with doConfig
     */
    public static int autoConfig(int mode, Context context) throws IOException, ParserConfigurationException, SAXException 
    {
        // Example: autoConfig(3, ctx) with config14700 still null loads the MODE_14700 asset,
        // caches it, and applies it. A second call reuses the cached object without reading the
        // asset again.
        MobileConfig config = null;
        
        if(mode == MODE_3675){
        	Log.d("DovilaConfig", "autoConfig 3675!");
            if (config3675==null) {
                // Exceptions from loadConfig are thrown before the try block below, so they reach
                // the caller instead of turning into RESULT_NO_CONFIG.
                config = loadConfig(mode, context);
            } else {
            	config = config3675;
            }
        }else if(mode == MODE_14700){
        	Log.d("DovilaConfig", "autoConfig 14700!");
            if (config14700==null) {
                config = loadConfig(mode, context);
            } else {
            	config = config14700;
            }
        }else{
        	activeMode = -1;
            return RESULT_UNSUPPORTED;
        }        
        lastConfigMode = mode;
        // The driver timeout is set to 1000 while the config is applied. The finally block always
        // sets it to 3000 afterwards, so a timeout item applied by doConfig does not remain in
        // effect after this call.
        DovilaApi.setTimeOut(1*1000);//设置超时时间
        // Any exception inside doConfig, such as NumberFormatException from a non-numeric item, is
        // caught and printed. It then falls through to RESULT_NO_CONFIG with activeMode reset.
        try {
            if (config != null) 
            {
                return  doConfig(config);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
        	DovilaApi.setTimeOut(3*1000);//还原超时时间
        }
        // Also reached when the loaded config is null.
        activeMode = -1;
        return RESULT_NO_CONFIG;
    }

    /**
     * to build the delay command
     *
     * @param buffer
     * @param lowByte
     * @param highByte
     */
    private static void fillDelayCommand( byte[] buffer, int lowByte, int highByte) {
        // byte header
        buffer[0] = (byte) 240;//0xF0
        // Frame layout: two header bytes, buffer[2] fixed at 0, buffer[3] taken from lowByte,
        // buffer[4] set to 2 as the count of value bytes, then the value in buffer[5..6]. The
        // caller provides an array of at least 7 bytes.
        buffer[1] = (byte) 198;//0xC6
        // byte lenHight
        buffer[2] = (byte) 0;
        buffer[3] = (byte) lowByte;//Byte

        // second command
        buffer[4] = (byte) 2;//Byte
        // Values below 255 go out as [0, value]; others are split high byte then low byte.
        // Example: 1000 gives 1000>>8 = 3 and 1000&0xFF = 232, so [3, 232]. 255 takes the else
        // branch but still yields [0, 255]. Bits above 16 are dropped.
        if ( (highByte) < 255)
        {
            buffer[5] = (byte) 0;
            buffer[6] = (byte) highByte;
        }
        else
        {
            buffer[5] = (byte)((highByte>>8)&0xFF);
            buffer[6] = (byte)(highByte&0xFF);
        }
    }

    public static byte[] wrapCommand(byte[] command) {

        // The output is five prefix bytes followed by the command bytes. Example: a 2-byte command
        // gives a 7-byte array with remote[4] = 2.
        int len = 5 + command.length; // 0xF0 0xC3 0x00 0x00 xLen

        byte[] remote = new byte[len];
        remote[0] = (byte) 240;// 0xF0
        remote[1] = (byte) 195;// 0xC3
        remote[2] = (byte) 0x00; // lenHigh
        remote[3] = (byte) 0x00; // lenLow

        // The length is cast to a byte, so a command of 256 bytes or more stores only the low 8
        // bits (256 becomes 0) while all bytes are still copied.
        remote[4] = (byte) command.length; // data len

        for (int i = 0; i < command.length; i++) {
            remote[5 + i] = command[i];// data
        }

        return remote;
    }

    /**
     * 默认的delay命令应答 delay in command is zero.
     *
     * @param delay
     * @return
     */
    public static byte[] buildResponseDelayCommand(int delay) {
        // Uses the same 7-byte layout as fillDelayCommand with buffer[3] fixed at 0. Example:
        // delay 300 gives buffer[5] = 1 and buffer[6] = 44.
        byte[] buffer = new byte[7];
        buffer[0] = (byte) 240; // first command
        buffer[1] = (byte) 198;

        // second len is little
        buffer[2] = (byte) 0;
        buffer[3] = (byte) 0;

        buffer[4] = (byte) 2;

        if (delay < 255) {
            buffer[5] = (byte) 0;
            buffer[6] = (byte) delay;
        } else {
            buffer[5] = (byte) ((delay >> 8) & 0xFF);
            buffer[6] = (byte) (delay & 0xFF);
        }
        return buffer;
    }

    /**
     * 构造默认的命令0x54应答
     *
     * @param preLength
     * @return
     */
    public static byte[] buildResponsePreLengthCommand(int preLength) {
        // Identical to buildResponseDelayCommand except for the second header byte. Example:
        // preLength 100 gives buffer[5] = 0 and buffer[6] = 100.
        byte[] buffer = new byte[7];
        buffer[0] = (byte) 240; // first command
        buffer[1] = (byte) 199;

        // second len is little
        buffer[2] = (byte) 0;
        buffer[3] = (byte) 0;

        buffer[4] = (byte) 2;

        if (preLength < 255) {
            buffer[5] = (byte) 0;
            buffer[6] = (byte) preLength;
        } else {
            buffer[5] = (byte) ((preLength >> 8) & 0xFF);
            buffer[6] = (byte) (preLength & 0xFF);
        }
        return buffer;
    }

    /**
     * 获取当前生效的配置
     * @return 包括8个配置项字符串的String[]
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public static String[] getCurrentConfigValues(Context context) throws IOException, ParserConfigurationException,
            SAXException {
        MobileConfig config = null;

        // Returns null until a doConfig call has succeeded; activeMode stays -1 after any path
        // that ends in RESULT_NO_CONFIG or RESULT_UNSUPPORTED.
        if (activeMode == -1) {
        	return null;
        } else if (lastConfigMode == MODE_3675) {
            // The values are re-read from the asset rather than the cache, and the cache is
            // overwritten. A config applied through parseConfig is therefore reported with the
            // asset's values, and the parse exceptions can surface here.
            config = loadConfig(MODE_3675, context);
        } else {
            config = loadConfig(MODE_14700, context);
        }

        // The order is fixed for callers that read by index: min amplitude, PCM buffer, sample
        // rate, first response delay, timeout, play delay, track args, max amplitude. Pre and end
        // lengths are not included. "n" entries are returned as is.
        String []configValues = {config.getMinAmplitude(), config.getPCMBuffer(),
        		config.getSampleRate(), config.getResponseDelayFir(), config.getTimeout(), 
                config.getPlayDelay(), config.getInitTrackArgs(), config.getMaxAmplitude()};

        return configValues;
    }

    /**
     * to config the param of driver accord to AFE used
     *
     * @return
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public static int autoConfigBasic(int mode, Context context) throws IOException,ParserConfigurationException,SAXException
    {
        // Same cache, timeout and error handling as autoConfig, but applies only the basic items.
        // Because applyBasicConfig never sets activeMode, a success here leaves activeMode as it
        // was.
        MobileConfig config = null;
        if(mode == MODE_3675){
            Log.d("DovilaConfig", "autoConfig 3675!");
            if (config3675==null) {
                config = loadConfig(mode, context);
            } else {
                config = config3675;
            }
        }else if(mode == MODE_14700){
            Log.d("DovilaConfig", "autoConfig 14700!");
            if (config14700==null) {
                config = loadConfig(mode, context);
            } else {
                config = config14700;
            }
        }else{
        	activeMode = -1;
            return RESULT_UNSUPPORTED;
        }
        lastConfigMode = mode;
        DovilaApi.setTimeOut(1*1000);//设置超时时间
        try {
            if (config != null)
            {
                return applyBasicConfig(config);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
        	DovilaApi.setTimeOut(3*1000);//还原超时时间
        }
        // Reached when the config is null or applyBasicConfig threw; a RESULT_ERROR return exits
        // earlier and leaves activeMode unchanged.
        activeMode = -1;
        return RESULT_NO_CONFIG;
    }

    /*
     * parse the 3675 config asset and return the handler's result as text
     */
    public static String getConfigString(Context context) throws IOException, ParserConfigurationException, SAXException
    {
        // Always parses the MODE_3675 asset and does not touch the cache.
        AssetManager assetManager = context.getAssets();
        SAXParserFactory saxF = SAXParserFactory.newInstance();
        SAXParser saxParser = saxF.newSAXParser();
        XMLReader xmlR = saxParser.getXMLReader();
        ConfigXmlHandler xmlHandler = new ConfigXmlHandler();
        xmlR.setContentHandler(xmlHandler);

        xmlR.parse(new InputSource(assetManager.open(CONFIG_3675_ASSET)));

        // Concatenating with "" turns a null parse result into the text "null" instead of
        // returning null.
        return "" + xmlHandler.getParseResult();
    }

    private static boolean applyMinAmplitude(int value)
    {
        try
        {
    		// Each apply method follows this pattern: call DovilaApi directly, or find the
    		// same-named static method on driverClass and invoke it. Any exception, including a
    		// failed reflective lookup, is printed and reported as false.
    		if (!usingCustomDriver)
    		{
                DovilaApi.setMinAvailableAmplitude(value);
	    	}
            else if (usingCustomDriver)
            {
                // For a static method, invoke ignores its first argument, so passing driverClass
                // works like passing null.
                Method m = driverClass.getDeclaredMethod("setMinAvailableAmplitude", int.class);
                m.invoke(driverClass ,value);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean applyPcmBuffer(int value)
    {
        try
        {
    		if (!usingCustomDriver)
    		{
		        // The buffer argument is set before uninitAudio and initAudio, so it is already in
		        // place when audio is initialised again.
		        DovilaApi.setInitBufferArgs(value);
		        DovilaApi.uninitAudio();
		        DovilaApi.initAudio();
	    	}
            else if (usingCustomDriver)
            {
                Method setInitBufferArgsMethod = driverClass.getDeclaredMethod("setInitBufferArgs", int.class);
                setInitBufferArgsMethod.invoke(driverClass, value);
                driverClass.getDeclaredMethod("uninitAudio").invoke(driverClass);
                driverClass.getDeclaredMethod("initAudio").invoke(driverClass);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /*
     * apply all config items, then send the response delay and 0x54 response commands
     */
    protected static int doConfig(MobileConfig config) {
        // Items are applied in a fixed order. The first failing step returns RESULT_ERROR and
        // leaves activeMode unchanged, while earlier items stay applied. Non-numeric items throw
        // NumberFormatException to the caller.
        String value = config.getMinAmplitude();
        if(!value.equals("n"))
        {
            if (!applyMinAmplitude(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }

        value = config.getPCMBuffer();
        if(!value.equals("n"))
        {
            if (!applyPcmBuffer(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }

        value = config.getSampleRate();
        if(!value.equals("n"))
        {
            if (!applySampleRate(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }

        // The first response delay is the only step here that checks a transCommand result; it
        // fails unless the driver returns a positive value.
        value = config.getResponseDelayFir();
        if(!value.equals("n"))
        {
            if (!applyResponseDelay(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }

        value = config.getTimeout();
        if(!value.equals("n"))
        {
            if (!applyTimeout(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }

        value = config.getPlayDelay();
        if(!value.equals("n"))
        {
            if (!applyPlayDelay(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }

        value = config.getInitTrackArgs();
        if(!value.equals("n"))
        {
            if (!applyInitTrackArgs(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }

        value = config.getMaxAmplitude();
        if(!value.equals("n"))
        {
            if (!applyMaxAmplitude(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }

        value = config.getPreLength();
        if(!value.equals("n"))
        {
            if (!applyPreLength(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }

        value = config.getEndLength();
        if(!value.equals("n"))
        {
            if (!applyEndLength(Integer.valueOf(value)))
            {
                return RESULT_ERROR;
            }
        }
        
        wrapCommand(new byte[0]);
        // send the response delay and 0x54 response commands twice
        for(int i=0;i<2;i++){
            value = config.getResponseDelay();
            if(!value.equals("n"))
            {
                applyResponseDelay(Integer.valueOf(value));
            }
            value = config.getResponsePreLength();
            if(!value.equals("n"))
            {
                applyResponsePreLength(Integer.valueOf(value));
            }
        } 

        // Marks the mode as active. It relies on the caller having set lastConfigMode first, as
        // selectAndApplyConfig, autoConfig and parseConfig do.
        activeMode = lastConfigMode;
        return RESULT_SUCCESS;
    }

    /**
     * apply sampleRate to driver
     *
     * @param value
     */
    private static boolean applySampleRate(int value) {
        try
        {
    		if (!usingCustomDriver)
    		{
                // Changes the running sample rate, unlike selectAndApplyConfig, which passes the
                // rate to initSDK.
                DovilaApi.changeSampleRate(value);
	    	}
            else if (usingCustomDriver)
            {
                Method m = driverClass.getDeclaredMethod("changeSampleRate", int.class);
                m.invoke(driverClass ,value);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean applyResponseDelay(int value)
    {
        System.out.println("call setResponseDelay(" + value + ")");
        // The command is built with buffer[3] = 0 and the value in buffer[5..6]; the 7-byte
        // earResp receives the driver's reply.
        byte[] command = new byte[7];
        byte[] earResp = new byte[7];
        int iRet = 0;
        try {
            fillDelayCommand(command, 0, value);
            if(!usingCustomDriver){
            	iRet =  DovilaApi.transCommand(command, command.length, earResp);
            }else if(usingCustomDriver){
            	Method transCommandMethod =  driverClass.getDeclaredMethod("transCommand", byte[].class, int.class, byte[].class);
            	// Method.invoke boxes an int return as Integer, so the cast works when the custom
            	// transCommand returns int. Any other return type makes the cast throw, which is
            	// caught below.
            	iRet =  (Integer) transCommandMethod.invoke(driverClass, command, command.length, earResp);
            }
            return iRet > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean applyTimeout(int value)
    {
        try
        {
    		if (!usingCustomDriver)
    		{
                // Sets the driver timeout to the configured value. When called through autoConfig
                // or autoConfigBasic, it is overwritten with 3000 in their finally block.
                DovilaApi.setTimeOut(value);
	    	}
            else if (usingCustomDriver)
            {
                Method m = driverClass.getDeclaredMethod("setTimeOut", int.class);
                m.invoke(driverClass ,value);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获得xml中的所有配置项集合
     * @param mode
     * @param context
     * @return
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public static List getAllConfigInfo(int mode, Context context) throws IOException, ParserConfigurationException,
            SAXException
    {
        // Parses the asset on each call and returns the handler's list without touching the
        // caches. Any mode other than the two constants returns null.
        AssetManager assetManager = context.getAssets();
        if (mode == MODE_3675) 
        {
            //config for 3675
            SAXParserFactory saxF = SAXParserFactory.newInstance();
            SAXParser saxParser = saxF.newSAXParser();
            XMLReader xmlR = saxParser.getXMLReader();
            ConfigXmlHandler xmlHandler = new ConfigXmlHandler();
            xmlR.setContentHandler(xmlHandler);

            xmlR.parse(new InputSource(assetManager.open(CONFIG_3675_ASSET)));

            return xmlHandler.getConfigList();
        } else if(mode == MODE_14700) {
            //config for 14700
            SAXParserFactory saxF = SAXParserFactory.newInstance();
            SAXParser saxParser = saxF.newSAXParser();
            XMLReader xmlR = saxParser.getXMLReader();
            ConfigXmlHandler xmlHandler = new ConfigXmlHandler();
            xmlR.setContentHandler(xmlHandler);

            xmlR.parse(new InputSource(assetManager.open(CONFIG_14700_ASSET)));

            return xmlHandler.getConfigList();
        }
        
        Log.d("DovilaConfig", "getConfigInfo finish...");
        return null;
        
    }
    
    /**
     * 获取SDK版本
     * @return SDK版本字符串
     */
    public static String getVersion() {
    	return "V1.00.00.B1172";
    }

    private static boolean applyPlayDelay(int value)
    {
        try
        {
    		if (!usingCustomDriver)
    		{
                DovilaApi.setPlayDelay(value);
	    	}
            else if (usingCustomDriver)
            {
                Method m = driverClass.getDeclaredMethod("setPlayDelay", int.class);
                m.invoke(driverClass, value);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean applyInitTrackArgs(int value)
    {
        try
        {
    		if (!usingCustomDriver)
    		{
                // Like applyPcmBuffer, the value is stored before audio is uninitialised and
                // initialised again, and the custom-driver branch follows the same order.
                DovilaApi.setInitTrackBufferArgs(value);
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
	    	}
            else if (usingCustomDriver)
            {
                Method m = driverClass.getDeclaredMethod("setInitTrackBufferArgs", int.class);
                m.invoke(driverClass ,value);
                driverClass.getDeclaredMethod("uninitAudio").invoke(driverClass);
                driverClass.getDeclaredMethod("initAudio").invoke(driverClass);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean applyMaxAmplitude(int value)
    {
        try
        {
    		if (!usingCustomDriver)
    		{
                DovilaApi.setMaxAmplitude(value);
	    	}
            else if (usingCustomDriver)
            {
                Method m = driverClass.getDeclaredMethod("setMaxAmplitude", int.class);
                m.invoke(driverClass, value);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
       
    }

    private static boolean applyPreLength(int value)
    {
        try
        {
    		if (!usingCustomDriver)
    		{
                // The value is passed straight to the driver without a range check; the driver
                // decides what values it accepts.
                DovilaApi.setPreLength(value);
	    	}
            else if (usingCustomDriver)
            {
                Method m = driverClass.getDeclaredMethod("setPreLength", int.class);
                m.invoke(driverClass, value);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean applyEndLength(int value)
    {
        try
        {
    		if (!usingCustomDriver)
    		{
    			// End length is the last item applied by both doConfig and applyBasicConfig.
    			DovilaApi.setEndLength(value);
	    	}
    		else if (usingCustomDriver)
    		{
                Method m = driverClass.getDeclaredMethod("setEndLength", int.class);
                m.invoke(driverClass,value);
    		}
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 呼叫驱动API设置0x54应答命令。
     * @param preLength
     * @return
     */
    private static boolean applyResponsePreLength(int preLength)
    {
        System.out.println("call setResponsePreLength(" + preLength + ")");
        // The reply buffer has 260 bytes, larger than the 7 used by applyResponseDelay.
        byte[] response = new byte[260];

        byte []commandByte = buildResponsePreLengthCommand(preLength);

        int iRet = 0;
        try {
        	if(!usingCustomDriver){
        		iRet =  DovilaApi.transCommand(commandByte, commandByte.length, response);
        	}else if(usingCustomDriver){
        		Method transCommandMethod =  driverClass.getDeclaredMethod("transCommand", byte[].class, int.class, byte[].class);
        		iRet =  (Integer) transCommandMethod.invoke(driverClass, commandByte, commandByte.length, response);
        	}
            // Success means a positive return from transCommand; doConfig ignores this result.
            return iRet > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
 
    }
}
