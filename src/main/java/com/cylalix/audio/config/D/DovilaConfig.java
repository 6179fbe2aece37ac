/*
 * Loads audio driver settings for two modes from XML assets or from XML text passed in by the
 * caller, caches one parsed MobileConfig per mode, and pushes the values to DovilaApi. Calls go to
 * DovilaApi directly, or, after setTargetClass, by reflection on the given class. autoConfigMode
 * and checkConfig use the cached config and load the asset only when the cache is null, while
 * autoConfig and loadConfig always reparse the asset. doConfig and validateConfig apply settings
 * in a fixed order and stop at the first failure. loadedMode and currentMode record the outcome,
 * and all state is static, so every caller in the process shares one cache and one call style.
 */
package com.cylalix.audio.config.D;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.D.DovilaApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Every member shown is static, so nothing here depends on an Activity instance.
 */
public class DovilaConfig extends Activity{
	/**
	 * Return codes: RESULT_OK 1; RESULT_NO_CONFIG 2 when no config could be obtained; RESULT_ERROR
	 * -1 when one setting fails; RESULT_INVALID_MODE -2 for a mode that is neither MODE_3675 nor
	 * MODE_14700.
	 */
	public static final int RESULT_OK=1;
	private static final boolean FLAG_FALSE=false;
	private static final boolean FLAG_TRUE=true;
	private static final int RESULT_ERROR=-1;
	private static final int RESULT_NO_CONFIG=2;
	private static final int RESULT_INVALID_MODE=-2;
	
	/**
	 * When true, each apply method finds the same-named method on targetClass by reflection
	 * instead of calling DovilaApi. setTargetClass turns it on and reset turns it off.
	 */
	private static boolean USE_INVOKE_STYLE=FLAG_FALSE;
	private static Class targetClass=null;
	
	private static final int MODE_3675=0,MODE_14700=3;
	/**
	 * loadedMode holds the mode of the last doConfig that returned RESULT_OK, or -1, and
	 * getConfigValues returns null while it is -1. currentMode starts at 0, which equals
	 * MODE_3675, until a call sets it.
	 */
	private static int loadedMode=-1,currentMode;
	/**
	 * A null entry means that mode has not been parsed yet, so the configure methods load its
	 * asset first.
	 */
	private static MobileConfig cachedConfig3675=null,cachedConfig14700=null;
	private static final String CONFIG_FILE_3675="D/mobileConfig3675.xml";
	private static final String CONFIG_FILE_14700="D/mobileConfig14700.xml";
	
	public static String getVersion(){
		return "V1.00.00.B1172";
	}
	
	/**
	 * Parses the asset of the given mode with a fresh handler, replaces that mode's cached config
	 * as a side effect, and returns the handler's list.
	 */
	public static List getAllConfigInfo(int modeType,Context context) throws IOException, ParserConfigurationException, SAXException{
		AssetManager assetManager=context.getAssets();
		InputStream configStream=null;
		if(modeType == MODE_3675){
			SAXParserFactory spf=SAXParserFactory.newInstance();
			SAXParser saxParser=spf.newSAXParser();
			XMLReader xmlReader=saxParser.getXMLReader();
			ConfigXmlHandler configHandler=new ConfigXmlHandler();
			xmlReader.setContentHandler(configHandler);
			configStream=assetManager.open(CONFIG_FILE_3675);			
			xmlReader.parse(new InputSource(configStream));
			cachedConfig3675=configHandler.getMobileConfig();
			return configHandler.getConfigList();
		}else if(modeType == MODE_14700){
			SAXParserFactory spf=SAXParserFactory.newInstance();
			SAXParser saxParser=spf.newSAXParser();
			XMLReader xmlReader=saxParser.getXMLReader();
			ConfigXmlHandler configHandler=new ConfigXmlHandler();
			xmlReader.setContentHandler(configHandler);
			configStream=assetManager.open(CONFIG_FILE_14700);			
			xmlReader.parse(new InputSource(configStream));
			cachedConfig14700=configHandler.getMobileConfig();
			return configHandler.getConfigList();
		}
		// Only reached for an unknown mode; nothing is parsed or cached.
		Log.d("DovilaConfig", "getConfigInfo finish...");
		return null;
	}
	public static void parseConfig(String out,int modeType,Context context) throws IOException, ParserConfigurationException, SAXException{
		SAXParserFactory spf=SAXParserFactory.newInstance();
		SAXParser saxParser=spf.newSAXParser();
		XMLReader xmlReader=saxParser.getXMLReader();
		//the config text comes from the caller, so external entities are not resolved
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		ConfigXmlHandler configHandler=new ConfigXmlHandler();
		xmlReader.setContentHandler(configHandler);
		StringReader stringReader=new StringReader(out);
		xmlReader.parse(new InputSource(stringReader));
		// Set before the mode check, so an unknown mode still changes currentMode even though
		// nothing is cached.
		currentMode=modeType;
		if(modeType == MODE_3675){
			cachedConfig3675=configHandler.getMobileConfig();
			// A config whose immediate value is "true" is applied at once; autoConfigMode then
			// finds this freshly cached config and does not read the asset.
			if(cachedConfig3675 != null && cachedConfig3675.getImmediate().equals("true")){
				autoConfigMode(modeType, context);
			}
		}else if(modeType == MODE_14700){
			cachedConfig14700=configHandler.getMobileConfig();
			if(cachedConfig14700 != null && cachedConfig14700.getImmediate().equals("true")){
				autoConfigMode(modeType, context);
			}
		}
	}
	/**
	 * Always reads the 3675 asset and leaves both caches untouched.
	 */
	public static String getConfigSummary(Context context) throws IOException, ParserConfigurationException, SAXException{
		AssetManager assetManager=context.getAssets();
		SAXParserFactory spf=SAXParserFactory.newInstance();
		SAXParser saxParser=spf.newSAXParser();
		XMLReader xmlReader=saxParser.getXMLReader();
		ConfigXmlHandler configHandler=new ConfigXmlHandler();
		xmlReader.setContentHandler(configHandler);
		InputStream configStream=assetManager.open(CONFIG_FILE_3675);
		xmlReader.parse(new InputSource(configStream));
		// Concatenating with "" gives the text form of whatever getSummary returns.
		return configHandler.getSummary()+"";
	}
	public static int autoConfigMode(int modeType,Context context) throws IOException, ParserConfigurationException, SAXException{
		int configResult=DovilaConfig.RESULT_OK;
		MobileConfig mobileConfig=null;
		if(modeType == MODE_3675){
			Log.d("DovilaConfig", "autoConfig 3675!");
			// The cached config wins over the asset, so XML supplied through parseConfig stays in
			// effect until loadConfig or getAllConfigInfo replaces it.
			mobileConfig = cachedConfig3675==null?loadConfig(modeType,context):cachedConfig3675;
		}else if(modeType == MODE_14700){
			Log.d("DovilaConfig", "autoConfig 14700!");
			mobileConfig = cachedConfig14700==null?loadConfig(modeType,context):cachedConfig14700;
		}else{
			// An unknown mode clears loadedMode and returns before currentMode is changed.
			loadedMode=-1;
			return RESULT_INVALID_MODE;
		}
		currentMode=modeType;
		if(null != mobileConfig){
			configResult=doConfig(mobileConfig);
			// A failed doConfig returns RESULT_ERROR but leaves loadedMode at its earlier value.
			if(configResult == RESULT_OK){
				loadedMode=modeType;
			}
		}else{
			loadedMode = -1;
			return RESULT_NO_CONFIG;
		}
		return configResult;
	}
	
	/**
	 * Always reparses the asset and overwrites that mode's cache, so any config set earlier
	 * through parseConfig is replaced. The handler's config is returned as is, possibly null.
	 */
	public static MobileConfig loadConfig(int modeType,Context context) throws IOException, ParserConfigurationException, SAXException{
		AssetManager assetManager=context.getAssets();
		InputStream configStream=null;
		if(modeType == MODE_3675){
			SAXParserFactory spf=SAXParserFactory.newInstance();
			SAXParser saxParser=spf.newSAXParser();
			XMLReader xmlReader=saxParser.getXMLReader();
			ConfigXmlHandler configHandler=new ConfigXmlHandler();
			xmlReader.setContentHandler(configHandler);
			configStream=assetManager.open(CONFIG_FILE_3675);
			xmlReader.parse(new InputSource(configStream));
			cachedConfig3675=configHandler.getMobileConfig();
			return cachedConfig3675;
		}else if(modeType == MODE_14700){
			SAXParserFactory spf=SAXParserFactory.newInstance();
			SAXParser saxParser=spf.newSAXParser();
			XMLReader xmlReader=saxParser.getXMLReader();
			ConfigXmlHandler configHandler=new ConfigXmlHandler();
			xmlReader.setContentHandler(configHandler);
			configStream=assetManager.open(CONFIG_FILE_14700);
			xmlReader.parse(new InputSource(configStream));
			cachedConfig14700=configHandler.getMobileConfig();
			return cachedConfig14700;
		}
		Log.d("DovilaConfig", "getConfigInfo finish...");
		return null;
	}
	
	/**Applies the parameters of the given config one after another; a value of "n" is skipped.
	 * @param mobileConfig the parameters parsed from the config file
	 * @return RESULT_OK on success, RESULT_ERROR as soon as one setting fails
	 * */
	protected static int doConfig(MobileConfig mobileConfig){
		// Each value is either "n" or text for Integer.valueOf. Any other text throws
		// NumberFormatException, which escapes doConfig because only the apply calls catch
		// exceptions. Because applyInitBuffer restarts audio, every setting after it is sent after
		// that restart.
		if(!mobileConfig.getMinAmplitude().equals("n") && !applyMinAmplitude(Integer.valueOf(mobileConfig.getMinAmplitude()).intValue())){
			return RESULT_ERROR;
		}
		if(!mobileConfig.getPCMBuffer().equals("n") && !applyInitBuffer(Integer.valueOf(mobileConfig.getPCMBuffer()))){
			return RESULT_ERROR;
		}
		if(!mobileConfig.getSampleRate().equals("n") && !applySampleRate(Integer.valueOf(mobileConfig.getSampleRate()))){
			return RESULT_ERROR;
		}
		if(!mobileConfig.getResponseDelayFir().equals("n") && !applyResponseDelay(Integer.valueOf(mobileConfig.getResponseDelayFir()))){
			return RESULT_ERROR;
		}
		if(!mobileConfig.getTimeout().equals("n") && !applyTimeout(Integer.valueOf(mobileConfig.getTimeout()))){
			return RESULT_ERROR;
		}
		if(!mobileConfig.getPlayDelay().equals("n") && !applyPlayDelay(Integer.valueOf(mobileConfig.getPlayDelay()))){
			return RESULT_ERROR;
		}
		if(!mobileConfig.getInitTrackArgs().equals("n") && !applyInitTrackBuffer(Integer.valueOf(mobileConfig.getInitTrackArgs()))){
			return RESULT_ERROR;
		}
		if(!mobileConfig.getMaxAmplitude().equals("n") && !applyMaxAmplitude(Integer.valueOf(mobileConfig.getMaxAmplitude()))){
			return RESULT_ERROR;
		}
		if(!mobileConfig.getPreLength().equals("n") && !applyPreLength(Integer.valueOf(mobileConfig.getPreLength()))){
			return RESULT_ERROR;
		}
		if(!mobileConfig.getEndLength().equals("n") && !applyEndLength(Integer.valueOf(mobileConfig.getEndLength()))){
			return RESULT_ERROR;
		}
		wrapCommand(new byte[]{});
		//response delay and response pre-length are sent twice at the end; failures are ignored
		for(int i=0;i < 2;i++){
			if(!mobileConfig.getResponseDelay().equals("n")){
				// The first pass above sent getResponseDelayFir through the same method; this loop
				// sends getResponseDelay, a separate value, and ignores the boolean results.
				applyResponseDelay(Integer.valueOf(mobileConfig.getResponseDelay()));
			}
			if(!mobileConfig.getResponsePreLength().equals("n")){
				applyResponsePreLength(Integer.valueOf(mobileConfig.getResponsePreLength()));
			}
		}
		return RESULT_OK;
	}
	/**
	 * Each apply method has this shape: it calls the setter directly or by reflection, prints and
	 * swallows any exception as false, and otherwise returns true.
	 */
	private static boolean applyMinAmplitude(int value){
		try {
			if(!USE_INVOKE_STYLE){
				DovilaApi.setMinAvailableAmplitude(value);
			}else if(USE_INVOKE_STYLE){
				// getDeclaredMethod finds only methods declared on targetClass itself, not
				// inherited ones, and the receiver passed to invoke is ignored for static methods.
				targetClass.getDeclaredMethod("setMinAvailableAmplitude", int.class).invoke(targetClass, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Sets the buffer argument, then restarts audio with uninitAudio followed by initAudio. If
	 * either of those throws, false is returned although the argument was already set.
	 */
	private static boolean applyInitBuffer(int value){
		try {
			if(!USE_INVOKE_STYLE){
				DovilaApi.setInitBufferArgs(value);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			}else if(USE_INVOKE_STYLE){
				targetClass.getDeclaredMethod("setInitBufferArgs", int.class).invoke(targetClass, value);
				targetClass.getDeclaredMethod("uninitAudio").invoke(targetClass);
				targetClass.getDeclaredMethod("initAudio").invoke(targetClass);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Same restart sequence as applyInitBuffer, but for the track buffer argument.
	 */
	private static boolean applyInitTrackBuffer(int value){
		try {
			if(!USE_INVOKE_STYLE){
				DovilaApi.setInitTrackBufferArgs(value);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			}else if(USE_INVOKE_STYLE){
				targetClass.getDeclaredMethod("setInitTrackBufferArgs", int.class).invoke(targetClass, value);
				targetClass.getDeclaredMethod("uninitAudio").invoke(targetClass);
				targetClass.getDeclaredMethod("initAudio").invoke(targetClass);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	private static boolean applyPlayDelay(int value){
		try {
			if(!USE_INVOKE_STYLE){
				DovilaApi.setPlayDelay(value);
			}else if(USE_INVOKE_STYLE){
				targetClass.getDeclaredMethod("setPlayDelay", int.class).invoke(targetClass, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	private static boolean applyTimeout(int value){
		try {
			if(!USE_INVOKE_STYLE){
				DovilaApi.setTimeOut(value);
			}else if(USE_INVOKE_STYLE){
				targetClass.getDeclaredMethod("setTimeOut", int.class).invoke(targetClass, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	private static boolean applySampleRate(int value){
		try {
			if(!USE_INVOKE_STYLE){
				DovilaApi.changeSampleRate(value);
			}else if(USE_INVOKE_STYLE){
				targetClass.getDeclaredMethod("changeSampleRate", int.class).invoke(targetClass, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	private static boolean applyMaxAmplitude(int value){
		try {
			if(!USE_INVOKE_STYLE){
				DovilaApi.setMaxAmplitude(value);
			}else if(USE_INVOKE_STYLE){
				targetClass.getDeclaredMethod("setMaxAmplitude", int.class).invoke(targetClass, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	private static boolean applyPreLength(int value){
		try {
			if(!USE_INVOKE_STYLE){
				DovilaApi.setPreLength(value);
			}else if(USE_INVOKE_STYLE){
				targetClass.getDeclaredMethod("setPreLength", int.class).invoke(targetClass, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	private static boolean applyEndLength(int value){
		try {
			if(!USE_INVOKE_STYLE){
				DovilaApi.setEndLength(value);
			}else if(USE_INVOKE_STYLE){
				targetClass.getDeclaredMethod("setEndLength", int.class).invoke(targetClass, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Sends the 7-byte command from buildSetValueCommand through transCommand with a 260-byte
	 * receive buffer. Success means transCommand returned a value above zero.
	 */
	private static boolean applyResponsePreLength(int value){
		System.out.println("call setResponsePreLength("+value+")");
		int result=0;
		byte[] sDataRecv=new byte[260];
		byte[] data=buildSetValueCommand(value);
		try {
			if(!USE_INVOKE_STYLE)
				result=DovilaApi.transCommand(data,data.length,sDataRecv);
			else if(USE_INVOKE_STYLE){
				// The reflective call returns an Object, which is cast to Integer and unboxed.
				result=((Integer)targetClass.getDeclaredMethod("transCommand",byte[].class,int.class,byte[].class).invoke(targetClass,data,data.length,sDataRecv)).intValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return result > 0;
	}
	/**
	 * Example: a 3-byte command gives an 8-byte array whose byte 4 is 3, followed by the command
	 * bytes. The cast keeps only the low 8 bits of the length, so a 300-byte command records 44
	 * there.
	 */
	public static byte[] wrapCommand(byte[] command){
		//header 0xf0,0xc3,0x00,0x00,length, followed by the command data
		final int fixBytesNum=5;
		byte[] data=new byte[command.length+fixBytesNum];
		// The int constant 0xfffffff0 is -16, which fits a byte, so Java narrows it without a cast
		// and the stored bits are 0xf0.
		data[0]=0xfffffff0;
		data[1]=0xffffffc3;
		data[2]=0x0;
		data[3]=0x0;
		data[4]=(byte)command.length;//command length
		for(int i=0;i < command.length;i++)
			data[i+fixBytesNum]=command[i];
		return data;
	}
	/**
	 * Builds a fixed 7-byte frame: five header bytes, then the value as two bytes, high byte
	 * first. For 300, 300>>8 is 1 and 300&0xff is 44, giving 0x01,0x2C. For 100 the first branch
	 * gives 0x00,0x64. Bits above the lowest 16 are dropped.
	 */
	public static byte[] buildSetValueCommand(int value){
		byte[] responsePreLengthValue=new byte[7];
		responsePreLengthValue[0]=0xfffffff0;
		responsePreLengthValue[1]=0xffffffc7;
		responsePreLengthValue[2]=0x0;
		responsePreLengthValue[3]=0x0;
		responsePreLengthValue[4]=0x2;
		// Both branches give the same two bytes for any value from 0 to 254.
		if(value < 255){
			responsePreLengthValue[5]=0x0;
			responsePreLengthValue[6]=(byte)(value&0xff);
		}else{
			responsePreLengthValue[5]=(byte)((value>>8)&0xff);
			responsePreLengthValue[6]=(byte)(value&0xff);
		}
		return responsePreLengthValue;
	}
	/**
	 * Same layout as buildSetDelayCommand, except that byte 3 carries the low 8 bits of addr. The
	 * caller must supply an array of at least 7 bytes.
	 */
	private static void fillDelayCommand(byte[] command,int addr,int value){
		command[0]=0xfffffff0;
		command[1]=0xffffffc6;
		command[2]=0x0;
		command[3]=(byte)addr;
		command[4]=0x2;
		if(value < 255){
			command[5]=0x0;
			command[6]=(byte)value;
		}else{
			command[5]=(byte)((value>>8)&0xff);
			command[6]=(byte)(value&0xff);
		}
	}
	/**
	 * Uses addr 0, so the bytes sent equal buildSetDelayCommand(value). Success means transCommand
	 * returned a value above zero.
	 */
	private static boolean applyResponseDelay(int value){
		System.out.println("call setResponseDelay("+value+")");
		int result=0;
		byte[] sDataRecv=new byte[7];
		byte[] data=new byte[7];
		fillDelayCommand(data,0,value);
		try {
			if(!USE_INVOKE_STYLE)
				result=DovilaApi.transCommand(data,data.length,sDataRecv);
			else if(USE_INVOKE_STYLE){
				result=((Integer)targetClass.getDeclaredMethod("transCommand",byte[].class,int.class,byte[].class).invoke(targetClass,data,data.length,sDataRecv)).intValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return result > 0;
	}
	/**
	 * Gives the same 7 bytes as fillDelayCommand with addr 0, for example 0x00,0xC8 in the last
	 * two bytes for a value of 200.
	 */
	public static byte[] buildSetDelayCommand(int value){
		byte[] responseDelayValue=new byte[7];
		responseDelayValue[0]=0xfffffff0;
		responseDelayValue[1]=0xffffffc6;
		responseDelayValue[2]=0x0;
		responseDelayValue[3]=0x0;
		responseDelayValue[4]=0x2;
		if(value < 255){
			responseDelayValue[5]=0x0;
			responseDelayValue[6]=(byte)value;
		}else{
			responseDelayValue[5]=(byte)((value>>8)&0xff);
			responseDelayValue[6]=(byte)(value&0xff);
		}
		return responseDelayValue;
	}
	/**
	 * Picks the config the same way as autoConfigMode but runs validateConfig, and never sets
	 * loadedMode on success.
	 */
	public static int checkConfig(int modeType,Context context) throws IOException, ParserConfigurationException, SAXException{
		int result=RESULT_OK;
		MobileConfig mobileConfig=null;
		if(modeType == MODE_3675){
			Log.d("DovilaConfig", "autoConfig 3675!");
			mobileConfig = cachedConfig3675==null?loadConfig(modeType,context):cachedConfig3675;
		}else if(modeType == MODE_14700){
			Log.d("DovilaConfig", "autoConfig 14700!");
			mobileConfig = cachedConfig14700==null?loadConfig(modeType,context):cachedConfig14700;
		}else{
			loadedMode=-1;
			return RESULT_INVALID_MODE;
		}
		currentMode=modeType;
		// Called on DovilaApi even when reflection is in use. If the config's timeout is not "n",
		// validateConfig then overrides this value.
		DovilaApi.setTimeOut(1000);
		if(null != mobileConfig){
			result=validateConfig(mobileConfig);
		}else{
			loadedMode = -1;
			return RESULT_NO_CONFIG;
		}
		return result;
	}
	/**
	 * Applies the same settings as doConfig in the same order, except that it skips the first
	 * response delay and the final two response passes. It also sends no transCommand frames.
	 */
	protected static int validateConfig(MobileConfig mobileConfig){
		if(!mobileConfig.getMinAmplitude().equals("n") && !applyMinAmplitude(Integer.valueOf(mobileConfig.getMinAmplitude()).intValue())){
			return RESULT_ERROR;
		}
		if(!mobileConfig.getPCMBuffer().equals("n") && !applyInitBuffer(Integer.valueOf(mobileConfig.getPCMBuffer()))){
			return RESULT_ERROR;
		}
		if(!mobileConfig.getSampleRate().equals("n") && !applySampleRate(Integer.valueOf(mobileConfig.getSampleRate()))){
			return RESULT_ERROR;
		}
		if(!mobileConfig.getTimeout().equals("n") && !applyTimeout(Integer.valueOf(mobileConfig.getTimeout()))){
			return RESULT_ERROR;
		}
		if(!mobileConfig.getPlayDelay().equals("n") && !applyPlayDelay(Integer.valueOf(mobileConfig.getPlayDelay()))){
			return RESULT_ERROR;
		}
		if(!mobileConfig.getInitTrackArgs().equals("n") && !applyInitTrackBuffer(Integer.valueOf(mobileConfig.getInitTrackArgs()))){
			return RESULT_ERROR;
		}
		if(!mobileConfig.getMaxAmplitude().equals("n") && !applyMaxAmplitude(Integer.valueOf(mobileConfig.getMaxAmplitude()))){
			return RESULT_ERROR;
		}
		if(!mobileConfig.getPreLength().equals("n") && !applyPreLength(Integer.valueOf(mobileConfig.getPreLength()))){
			return RESULT_ERROR;
		}
		if(!mobileConfig.getEndLength().equals("n") && !applyEndLength(Integer.valueOf(mobileConfig.getEndLength()))){
			return RESULT_ERROR;
		}
		return RESULT_OK;
	}
	public static void main(String[] args) {
		System.out.print(0);
	}
	/**
	 * Tries MODE_14700 first and uses MODE_3675 only when the 14700 config allows it. Both assets
	 * are reparsed, replacing their caches.
	 */
	public static int autoConfig(Context context) throws IOException, ParserConfigurationException, SAXException{
		String model=Build.MODEL;
		boolean special=false;
		MobileConfig m14700Config=loadConfig(MODE_14700,context);
		if(null != m14700Config){
			// special is true only when the support_3675_only value is "s" in any letter case. It
			// is the only way the 3675 attempt below can run.
			special="s".equals(m14700Config.get_support_3675_only().toLowerCase());
			// A sample rate of "n" falls back to 44100.
			DovilaApi.initSDK(MODE_14700,!"n".equals(m14700Config.getSampleRate())?Integer.valueOf(m14700Config.getSampleRate()).intValue():44100);
			boolean change14700R=DovilaApi.changeBaudrate(MODE_14700);
			// Configuration runs only if changeBaudrate returns true. In that case the doConfig
			// result is returned, even RESULT_ERROR, and 3675 is never tried.
			if(change14700R){
				currentMode=MODE_14700;
				int result14700=doConfig(m14700Config);
				if(result14700 == RESULT_OK){
					loadedMode=MODE_14700;
				}
				return result14700;
			}
		}
		MobileConfig m3675Config=loadConfig(MODE_3675,context);
		// The 3675 attempt also needs a config and a sample rate other than "n", because it has no
		// default rate.
		if(special && null != m3675Config && !"n".equals(m3675Config.getSampleRate())){
			DovilaApi.initSDK(MODE_3675,Integer.valueOf(m3675Config.getSampleRate()).intValue());
			boolean change3675R=DovilaApi.changeBaudrate(MODE_3675);
			if(change3675R){
				currentMode=MODE_3675;
				int result3675=doConfig(m3675Config);
				if(result3675 == RESULT_OK){
					loadedMode=MODE_3675;
				}
				return result3675;
			}
		}
		//no mode could be configured: fall back to the 14700 defaults
		DovilaApi.initSDK(MODE_14700,44100);
		// Reached when neither mode switched baud rate, leaving the SDK initialised for 14700 at
		// 44100 with loadedMode cleared.
		loadedMode=-1;
		return RESULT_NO_CONFIG;
	}
	/**
	 * Returns eight raw strings in the order min amplitude, PCM buffer, sample rate, first
	 * response delay, timeout, play delay, init track args, max amplitude. They come from a fresh
	 * parse of the asset, not from the cache, so XML given to parseConfig is not shown. Any
	 * currentMode other than MODE_3675 reads the 14700 asset.
	 */
	public static String[] getConfigValues(Context context) throws IOException, ParserConfigurationException, SAXException{
		String[] result=null;
		MobileConfig mC=null;
		if(loadedMode != -1){
			if(currentMode == MODE_3675){
				mC=loadConfig(MODE_3675,context);
				result=new String[]{mC.getMinAmplitude(),mC.getPCMBuffer(),mC.getSampleRate(), 
						mC.getResponseDelayFir(),mC.getTimeout(),mC.getPlayDelay(),mC.getInitTrackArgs(),mC.getMaxAmplitude()};
			}else{
				mC=loadConfig(MODE_14700,context);
				result=new String[]{mC.getMinAmplitude(),mC.getPCMBuffer(),mC.getSampleRate(), 
						mC.getResponseDelayFir(),mC.getTimeout(),mC.getPlayDelay(),mC.getInitTrackArgs(),mC.getMaxAmplitude()};
			}
		}
		return result;
	}
	/**
	 * Returns the apply methods to direct DovilaApi calls. The cached configs and modes are kept.
	 */
	public static void reset(){
		USE_INVOKE_STYLE=FLAG_FALSE;
		targetClass=null;
	}
	/**
	 * After this call every apply method goes through reflection on targetCls, and a null class
	 * makes each of them fail and return false.
	 */
	public static void setTargetClass(Class targetCls){
		USE_INVOKE_STYLE=FLAG_TRUE;
		DovilaConfig.targetClass=targetCls;
	}
}
