/*
 * Manages one shared connection to an audio-channel device for the whole process. init stores the
 * context and loads the per-device config list, from a local cache or else from the bundled SDK
 * XML, which is then cached. connect and audioAutoFit take a device type given by the caller, or
 * one found by querying the device at two baud settings, match it to a config and load a driver
 * agent for it. The agent, context and config list are static, so every instance shares them, and
 * init must run before the methods that read ctx or configList. transCommand and cancel forward to
 * the current agent and report failure when there is none.
 */
package com.cylalix.audio.manage;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.cylalix.audio.driver.D.DovilaSDKInterface;
import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.audio.manage.model.SdkBean;
import com.cylalix.audio.manage.util.AgentUtil;
import com.cylalix.audio.manage.util.ConfigUtils;
import com.cylalix.audio.manage.util.MobileCfgHandler;
import com.cylalix.audio.manage.util.ReflectUtils;
import com.cylalix.audio.manage.util.Utils;
import com.cylalix.audio.manage.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 音频管理器基类,基类实现连接功能
 */
public class AudioManager<T, V, D>
		implements AudioManageInterface<Boolean, Context, Object> {
	private static String TAG = "AudioManager";

	/**
	 * Cache key under which ConfigUtils stores the config list; scanConfigs reads and every save
	 * path writes under this same key.
	 */
	private static String MOBILECONFIGS = "mobileConfigs";

	private static String XMLCONFIGS = "config.xml";

	/**
	 * Shared config list: null until init, replaced by downloadNetParams, and extended by
	 * audioAutoFit when it generates a config for an unlisted device.
	 */
	protected static List<MobileConfig> configList;

	/**
	 * Set only by init; methods that need it check for null and report the SDK as uninitialised.
	 */
	protected static Context ctx;
	
	protected static final String TY71142 = "A100071142";

	protected static final String TY71623 = "A10071623";

	/**
	 * The currently connected driver agent, or null when disconnected; written by tryToConnect on
	 * success, by the doConnect fallbacks and by audioAutoFit, and cleared by disConnect.
	 */
	protected static AudioAgent agent;

	/**
	 * Assigned in doConnect to the other-driver agent whose audio was released before retrying by
	 * the device's reported type.
	 */
	private static AudioAgent becomeAgent;

	/**
	 * 返回默认的推荐幅值的3000
	 */
	protected static final int defaultAmp = 3000;

	/**
	 * 根据传入的信息构建 构建默认构造参数
	 * 
	 * @param deviceType
	 * @param frequency
	 * @return
	 */
	private MobileConfig generateMobileConfig(String deviceType, int frequency) {
		// A null configList makes this return null, which audioAutoFit treats as a failure to
		// generate a config.
		if (configList == null) {
			return null;
		}
		MobileConfig config = new MobileConfig();
		config.deviceType = deviceType;
		config.factory = Build.MANUFACTURER;
		config.model = Build.MODEL;
		// Every tuning field gets the string "n". The baud code passed as frequency is the one
		// doQueryDevicePN found ("3" or "0" parsed to int).
		config.MinAmplitude = "n";
		config.PCMBuffer = "n";
		config.SampleRate = "n";
		config.ResponseDelayFir = "n";
		config.Timeout = "n";
		config.PlayDelay = "n";
		config.InitTrackArgs = "n";
		config._support_3675_only = "n";
		config.MaxAmplitude = "n";
		config.ResponseDelay = "n";
		config.ResponsePreLength = "n";
		config.PreLength = "n";
		config.EndLength = "n";
		config.immediate = "n";
		config.setBaudrate(frequency);
		config.setDefaultSDK(false);
		// All branches set the same three class names; only the final else also marks the config
		// as default SDK, which doConnect's other-driver path refuses to use.
		if (deviceType.equalsIgnoreCase(TY71623)) {
			config.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
		} else if (deviceType.equalsIgnoreCase("P20071220")) {
			config.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
		} else if (deviceType.equalsIgnoreCase(TY71142)) {
			config.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
		} else if (deviceType.equalsIgnoreCase("D60063314")) {
			config.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
		} else if (deviceType.equalsIgnoreCase("D20063240")) {
			config.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
		}else if (deviceType.equalsIgnoreCase("D100")) {
			config.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
		}else {
			config.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
			config.setDefaultSDK(true);
			config.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
		}
		return config;
	}

	/**
	 * 自动适配音频,尽力而为！
	 */
	public boolean audioAutoFit(Object... params) {
		// Kept outside the branches so a later config miss can reuse this query result instead of
		// querying the device again.
		String[] deviceInfo = null;
		try {
			// Drops any current agent first so the query runs on the static driver without a
			// connection held.
			disConnect();
			String deviceType = null;
			if (params == null || params.length < 1) {
				Log.d(TAG, "未指定设备PN,准备尝试发送指令获取设备PN");
				deviceInfo = doQueryDevicePN();
				if (deviceInfo != null && deviceInfo.length == 2
						&& deviceInfo[0] != null
						&& deviceInfo[0].trim().length() > 0) {
					// 成功获取到设备信息，开始进行相应配置处理
					deviceType = deviceInfo[0];
				} else {
					Log.d(TAG, "获取设备PN失败，连接失败");
					return false;
				}
			} else {
				if (params.length < 1) {
					Log.d(TAG, "接口调用入参不正确,连接失败");
					return false;
				}
				// A non-String first parameter throws ClassCastException, which the catch below
				// turns into false.
				deviceType = (String) params[0];
				Log.d(TAG, "传入的PN:" + deviceType);
			}
			// Rescans on each call, so a cache written since init is picked up.
			configList = scanConfigs(ctx);
			if (configList != null) {
				MobileConfig mobileConfig = XmlUtil.getCurrentDeviceConfig(
						configList, deviceType);
				// 匹配本机参数
				if (mobileConfig == null) {
					Log.d(TAG, "没有找到本机参数");
					// deviceInfo is still null only when the caller supplied the PN, so only then
					// is the device queried here.
					if (deviceInfo == null) {
						Log.d(TAG, "准备通讯获取设备参数");
						deviceInfo = doQueryDevicePN();
						if (deviceInfo == null || deviceInfo.length != 2
								|| deviceInfo[0] == null
								|| deviceInfo[0].trim().length() <= 0) {
							Log.d(TAG, "查询设备信息失败");
							return false;
						}
						Log.d(TAG, "查询设备信息成功");
					} else {
						Log.d(TAG, "准备设置查询PN成功时的参数");
					}
					// The queried PN replaces a caller-supplied one that had no matching config.
					deviceType = deviceInfo[0];
					// The second element is the baud code "3" or "0"; a non-numeric value throws
					// and ends in false via the catch.
					int frequency = Integer.valueOf(deviceInfo[1]);
					// Releases the static driver's audio used by the query before a driver is
					// loaded through reflection.
					DovilaSDKInterface.uninitAudio(); // 查询完毕，清除资源
					if (deviceType == null || deviceType.equals("")) {
						return false;
					}
					Log.d(TAG, "准备保存配置");
					// 将新的配置保存到缓存中
					mobileConfig = generateMobileConfig(deviceType, frequency);
					if (mobileConfig != null) {
						configList.add(mobileConfig);
						// The new config stays in configList and the connection proceeds even when
						// the cache directory check fails; only persistence is skipped.
						if (ConfigUtils.isCheckedDir(ctx)) {
							ConfigUtils.cacheConfig(ctx, configList,
									MOBILECONFIGS);
							Log.d(TAG, "配置保存成功");
						} else {
							Log.d(TAG, "配置保存失败");
						}
						// 将传入的配置对象通过反射加载SDK
						agent = AgentUtil
								.initDriver(mobileConfig, defaultAmp);
						// 设置映射关系私有版本
						AgentUtil.setUpMobileConfig(agent);
						return true;
					} else {
						Log.d(TAG, "配置信息生成失败");
						return false;
					}

				} else {// 如果有，加载本机SDK
					// 因为前面可能已对接口经行操作，所以此处可能已经初始化接口
					DovilaSDKInterface.uninitAudio();
					// 将传入的配置对象通过反射加载SDK
					agent = AgentUtil.initDriver(mobileConfig, defaultAmp);
					// 设置映射关系私有版本
					AgentUtil.setUpMobileConfig(agent);
					return true;
				}
			} else {
				return false;
			}

		} catch (Exception e) {
			// Any failure along the way, including number parsing or driver loading, ends in
			// false.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 依次以14700和3675波特率查询设备PN
	 * 
	 * @return 设备PN及对应的波特率
	 */
	private String[] doQueryDevicePN() {
		// Sets the minimum amplitude before switching baud so both query attempts use it.
		DovilaSDKInterface.setMinAvailableAmplitude(defaultAmp);
		// Per the logs, code 3 selects 14700 baud; if switching fails or the query returns blank,
		// the code falls through to code 0 (3675).
		boolean is14700 = DovilaSDKInterface.changeBaudrate(3);
		String[] result = new String[2];
		String deviceType = null;
		if (is14700) {
			Log.e(TAG, "准备进行14700通讯:");
			deviceType = AgentUtil.queryDeviceInfo();
			if (deviceType == null || deviceType.trim().length() == 0) {
				Log.d(TAG, "14700查询设备PN失败，准备进行3675波特率查询");
			} else {
				result[0] = deviceType;
				result[1] = "3";
				return result;
			}
		}
		boolean is3675 = DovilaSDKInterface.changeBaudrate(0);
		if (is3675) {
			Log.e(TAG, "准备进行3675通讯:");
			deviceType = AgentUtil.queryDeviceInfo();
			if (deviceType == null || deviceType.trim().length() == 0) {
				Log.d(TAG, "3675查询设备PN失败");
			} else {
				result[0] = deviceType;
				result[1] = "0";
				return result;
			}
		}
		// When both attempts fail the array holds two nulls; callers detect that through the null
		// first element. Example: a device that answers only at 3675 yields {pn, "0"}.
		return result;
	}

	@Override
	public Object callMethod(Object[] params) {
		// Expects exactly four elements: a String, a target object, an argument array and a Class
		// array, passed in that order to ReflectUtils.callMethod; other lengths or failed casts
		// give null.
		if (params != null && params.length == 4) {
			try {
				return ReflectUtils.callMethod((String) params[0], params[1],
						(Object[]) params[2], (Class[]) params[3]);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	@Override
	public boolean cancel() {
		if (agent == null) {
			Log.d(TAG, "音频未初始化");
			return false;
		} else {
			byte[] tmpBytes = new byte[300];
			int rtn = 0;
			try {
				// Disables amplitude decoding and zeroes the timeouts, then restarts audio with
				// fixed pauses of 200, 500 and 300 ms before probing.
				agent.setEnableAmpDecode(false);
				agent.setMaxAmpDecodeTime(0);
				agent.setTimeOut(0);
				Thread.sleep(200);
				agent.uninitAudio();
				Thread.sleep(500);
				agent.initAudio();
				Thread.sleep(300);
				// Success means the response holds at least 2 bytes; with tryCount 1 the loop
				// sends once.
				byte[] sndBytes = { (byte) 0xF0, (byte) 0xBF, 0x00, 0x00, 0x00 };
				int tryCount = 1;
				for (int i = tryCount; i > 0; i--) {
					rtn = agent.transCommand(sndBytes, sndBytes.length,
							tmpBytes, 300);
					if (rtn >= 2) {
						return true;
					}
				}
				// A second attempt without the command prefix and with a 1000 timeout; the finally
				// block restores the prefix to true on every exit, including the early returns.
				agent.setCmdPrefix(false);
				rtn = agent.transCommand(sndBytes, sndBytes.length, tmpBytes,
						1000);
				if (rtn >= 2) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				agent.setCmdPrefix(true);
			}
		}
		return false;
	}

	public boolean checkAudioParamsExistingState(String pn) {
		try {
			if (ctx == null) {
				Log.d(TAG, "音频未初始化");
				return false;
			} else {
				// Checks the cached or bundled list from scanConfigs rather than the in-memory
				// configList, so it reflects persisted state.
				List<MobileConfig> tmpList = scanConfigs(ctx);
				if (tmpList == null || tmpList.size() == 0) {
					return false;
				} else {
					for (int i = 0; i < tmpList.size(); i++) {
						MobileConfig config = tmpList.get(i);
						// A null entry ends the search with false, even if a later entry would
						// have matched.
						if (config == null) {
							Log.d(TAG, "当前配置项为空");
							return false;
						} else {
							String s = config.getDeviceType();
							// Case-insensitive match; a null pn gives false because
							// equalsIgnoreCase(null) is false.
							if (s != null && s.equalsIgnoreCase(pn)) {
								return true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 音频连接，如果指定pn参数即将尝试以此PN进行连接
	 */
	@Override
	public synchronized boolean connect(Object pnObj) {
		Log.d(TAG, "STEP connect");
		// Raises the music stream to maximum before any query, since the device is driven through
		// audio output.
		Utils.setStreamMusicToMax(ctx);
		// 强制断开连接
		disConnect();
		// 重置设备参数
		AgentUtil.resetDeviceParams(null);
		String pn = null;
		// A null object or an empty string means full auto-detection; any other object is used
		// through toString.
		if (pnObj!=null&&!("").equals(pnObj)) {
			pn = pnObj.toString();
		}
		return doConnect(pn);
	}

	@Override
	public synchronized boolean disConnect() {
		// No agent counts as already disconnected.
		if (agent == null) {
			return true;
		}
		agent.resetParams();
		agent.setAutoCheck(true);// 设置自动检测连接关系
		// The agent is cleared only when its own disconnect succeeds; on failure it stays set and
		// false is returned, which connect and audioAutoFit do not check.
		if (agent.disConnect(ctx)) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			agent = null;
			return true;
		}
		return false;
	}

	/**
	 * 具体的连接操作,如果pn为null则为全自动连接,如果为非null则以此PN进行连接
	 * 
	 * @param pn
	 * @return
	 */
	protected boolean doConnect(String pn) {
		Log.d(TAG, "STEP doConnect");
		if (pn == null) {
			try {
				String deviceInfo = null;
				Log.d(TAG, "STEP 标准库查询");
				// Tries the same two baud codes as doQueryDevicePN, but attempts a full connection
				// at each step.
				DovilaSDKInterface.setMinAvailableAmplitude(defaultAmp);
				/* 标准库依次查询波特率查询 */
				if (DovilaSDKInterface.changeBaudrate(3)) {
					Log.e(TAG, "STEP 14700:");
					deviceInfo = AgentUtil.queryDeviceInfo();
					// Releases the static driver's audio so tryToConnect can load its own driver;
					// the amplitude passed is the static interface's minimum, not defaultAmp.
					DovilaSDKInterface.uninitAudio();
					if (tryToConnect(deviceInfo,
							DovilaSDKInterface.getMinAmplitude())) {
						return true;
					} else {
						// 查询到设备信息但连接测试失败时，使用默认驱动配置连接
						if (deviceInfo != null && !deviceInfo.equals("")) {
							MobileConfig conf = XmlUtil
									.getDefaultDeviceConfig(configList,
											deviceInfo);
							if (conf != null) {
								AudioAgent newAgent = new AudioAgent(conf);
								// 初始化加载配置参数
								newAgent.initDovilaSDK();
								newAgent.initAudio();
								agent = newAgent;
								return true;
							}
						}
					}
				}
				if (DovilaSDKInterface.changeBaudrate(0)) {
					Log.e(TAG, "STEP 3675:");
					deviceInfo = AgentUtil.queryDeviceInfo();
					DovilaSDKInterface.uninitAudio();
					if (tryToConnect(deviceInfo,
							DovilaSDKInterface.getMinAmplitude())) {
						return true;
					} else {
						if (deviceInfo != null && !deviceInfo.equals("")) {
							MobileConfig conf = XmlUtil
									.getDefaultDeviceConfig(configList,
											deviceInfo);
							if (conf != null) {
								AudioAgent newAgent = new AudioAgent(conf);
								// 初始化加载配置参数
								newAgent.initDovilaSDK();
								newAgent.initAudio();
								agent = newAgent;
								return true;
							}
						}

					}

				}
				Log.d(TAG, "STEP 其他库查询");
				// 标准库连接失败,尝试使用其他驱动连接
				DovilaSDKInterface.uninitAudio();
				Log.d(TAG, "采用其他驱动..");
				// Uses only the first config entry, needs at least two entries and gives up when
				// that entry is the default SDK.
				if (configList != null && configList.size() >= 2) {
					MobileConfig config = configList.get(0);
					if (config == null || config.isDefaultSDK()) {
						return false;
					}
					AudioAgent oldAgent = AgentUtil.initDriver(config,
							defaultAmp);
					String deviceType = AgentUtil.queryDeviceInfo(oldAgent);
					Log.d(TAG, "其他驱动查询设备信息:" + deviceType);
					Log.d(TAG, "当前驱动的设备信息:" + config.getDeviceType());
					// Example: the first config has type "A"; the device reports "B" and "B" is
					// listed, so the driver is released and tryToConnect("B") runs; a blank report
					// also takes this path and returns false; a report of "A", or of an unlisted
					// type, keeps oldAgent as the connection.
					if (!config.getDeviceType().equals(deviceType)
							&& (deviceType == null || deviceType.equals("") || XmlUtil
									.getCurrentDeviceConfig(configList,
											deviceType) != null)) {
						// 若查询不到设备信息或者设备型号存在但是型号与设备提供的型号不一致尝试使用对应驱动连接设备
						AgentUtil.resetDeviceParams(oldAgent);
						oldAgent.uninitAudio(); // 释放该驱动的音频资源
						becomeAgent = oldAgent;
						return tryToConnect(deviceType, defaultAmp);
					} else {
						agent = oldAgent;
						return true;
					}
				}
			} catch (Exception e) {
				// Exceptions, including a null device type on the first config, end in false.
				e.printStackTrace();
			}
		} else {
			// 指定了PN,直接以此PN连接
			Utils.setStreamMusicToMax(ctx);
			return tryToConnect(pn, defaultAmp);
		}
		return false;
	}

	/**
	 * 保存网络下载的参数配置
	 * 
	 * @param params
	 * @return
	 */
	public boolean downloadNetParams(String params) {
		try {
			if (ctx == null) {
				Log.d(TAG, "音频SDK未初始化");
				return false;
			}
			// Both branches only log; the update below runs either way.
			if (configList != null && configList.size() != 0) {
				Log.d(TAG, "当前已有配置信息,准备更新成网络下载的参数");
			} else {
				Log.d(TAG, "当前无配置信息,准备保存网络下载的参数");
			}
			if (params == null || params.trim().length() == 0) {
				Log.d(TAG, "网络下载的参数为空，更新配置失败");
				return false;
			}
			// Wraps the downloaded fragment in one root element so a sequence of entries parses as
			// a single document; getBytes uses the platform default charset.
			String xml = "<allConfigs>" + params + "</allConfigs>";
			Log.d(TAG, "准备获取所有参数数据");
			List<MobileConfig> allConfigs = getAllConfigs(new ByteArrayInputStream(
					xml.getBytes()));
			if (allConfigs != null) {
				Log.d(TAG, "总共有" + allConfigs.size() + "个配置");
				for (int i = 0; i < allConfigs.size(); i++) {
					Log.d(TAG, "配置" + i + ":" + allConfigs.get(i));
				}
				// The in-memory list is replaced even if caching then fails, but true is returned
				// only when it was also cached.
				configList = allConfigs;
			}
			if (allConfigs != null && ConfigUtils.isCheckedDir(ctx)) {
				ConfigUtils.cacheConfig(ctx, allConfigs, MOBILECONFIGS);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 尝试使用配置连接
	 * 
	 * @param deviceType
	 * @param amplitude
	 * @return
	 */
	protected boolean tryToConnect(String deviceType, int amplitude) {
		Log.d(TAG, "STEP tryToConnect");
		AudioAgent tryAgent = null;
		// A null or empty type fails at once, with no driver loaded.
		if (deviceType == null || deviceType.equals("")) {
			return false;
		}
		// With configList null, tryAgent stays null and the method returns false.
		if (configList != null) {
			MobileConfig mobileConfig = XmlUtil.getCurrentDeviceConfig(
					configList, deviceType);
			// 匹配本机参数
			if (mobileConfig == null) {
				Log.d(TAG, "没有找到本机参数");
				return false;
			} else {// 如果有，加载本机SDK
				tryAgent = AgentUtil.initDriver(mobileConfig, amplitude);
			}
		}
		if (tryAgent != null) {
			// The agent becomes current only after its comm test succeeds; a failed agent is not
			// kept.
			boolean success = AgentUtil.doCommTest(tryAgent); // 测试查询指令
			Log.d(TAG, "连接结果:" + success);
			if (success) {
				agent = tryAgent;
				AgentUtil.setUpMobileConfig(tryAgent);
			}
			return success;
		}
		return false;
	}

	/**
	 * 扫描xml文件,避免了反复读取资源文件
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<MobileConfig> scanConfigs(Context ctx) {
		List<MobileConfig> mobileConfigs = null;
		// The cached list is preferred; the unchecked cast assumes the cache holds a
		// List<MobileConfig>.
		Object config = ConfigUtils.readConfig(ctx, MOBILECONFIGS);
		if (config != null) {
			mobileConfigs = (List<MobileConfig>) (config);
			Log.d(TAG, "已从本地库读取参数配置列表");
		} else {
			Log.d(TAG, "从sdk配置文件加载配置参数列表");
			// Builds the list from the bundled SDK config, appends the default entry, then caches
			// it so later scans take the branch above.
			List<SdkBean> sdkList = XmlUtil.getSDKConfig(ctx);
			mobileConfigs = XmlUtil.getMobileConfigs(ctx, sdkList);
			XmlUtil.addDefaultConfig(ctx, sdkList, mobileConfigs);
			if (ConfigUtils.isCheckedDir(ctx)) {
				ConfigUtils.cacheConfig(ctx, mobileConfigs, MOBILECONFIGS);
			}
		}
		return mobileConfigs;
	}

	/**
	 * 测试使用
	 * 
	 * @param is
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static List<MobileConfig> pullParse(InputStream is)
			throws IOException, XmlPullParserException {
		List<Map<String, String>> persons = new ArrayList<Map<String, String>>();
		Map<String, String> person = null;
		// 创建pull解析器
		XmlPullParser parser = Xml.newPullParser();
		// The stream is decoded as UTF-8.
		parser.setInput(is, "utf-8");
		// 开始事件
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				Log.d("pullParse", "开始解析文件");
				break;
			case XmlPullParser.START_TAG:

				// A "mobile" start tag opens a new map; Name and PhoneNo text is recorded only
				// while a map is open.
				if ("mobile".equals(parser.getName())) {
					person = new HashMap<String, String>();
				}
				if (person != null) {
					if ("Name".equals(parser.getName())) {
						String name = parser.nextText();
						person.put("Name", name);
					}
					if ("PhoneNo".equals(parser.getName())) {
						String id = parser.nextText();
						person.put("PhoneNo", id);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if ("Person".equals(parser.getName())) {
					persons.add(person);
					person = null;

				}
				break;
			}
			eventType = parser.next();
		}
		Log.d("pullParse", "文件解析完毕");
		return null;

	}

	/**
	 * 获取配置列表
	 * 
	 * @param in
	 * @return
	 */
	public List<MobileConfig> getAllConfigs(InputStream in) {
		MobileCfgHandler handler;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// 禁止解析外部实体
			try {
				// Disables external general and parameter entities; a reader lacking either
				// feature only logs the SAXException and the parse proceeds.
				reader.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				reader.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			handler = new MobileCfgHandler();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(in));
			List<MobileConfig> mobileConfigs = handler.getConfigList();
			if (mobileConfigs != null) {
				for (int i = 0; i < mobileConfigs.size(); i++) {
					MobileConfig mobileConfig = mobileConfigs.get(i);
					// A parsed entry without a device type throws here, and the catch makes the
					// whole call return null.
					if (mobileConfig.getDeviceType().equalsIgnoreCase(TY71623)) {
						mobileConfig
								.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
						mobileConfig
								.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
						mobileConfig
								.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
					} else if (mobileConfig.getDeviceType().equalsIgnoreCase(
							"P20071220")) {
						mobileConfig
								.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
						mobileConfig
								.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
						mobileConfig
								.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
					} else if (mobileConfig.getDeviceType().equalsIgnoreCase(
							TY71142)) {
						mobileConfig
								.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
						mobileConfig
								.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
						mobileConfig
								.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
					} else if (mobileConfig.getDeviceType().equalsIgnoreCase(
							"D60063314")) {
						mobileConfig
								.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
						mobileConfig
								.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
						mobileConfig
								.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
					} else if (mobileConfig.getDeviceType().equalsIgnoreCase(
							"D20063240")) {
						mobileConfig
								.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
						mobileConfig
								.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
						mobileConfig
								.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
					}else if (mobileConfig.getDeviceType().equalsIgnoreCase("D100")) {
						mobileConfig.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
						mobileConfig.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
						mobileConfig.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
					}
				}
				// Appends a default-SDK entry with no device type after the parsed entries, so any
				// list returned from here ends with it.
				MobileConfig m = new MobileConfig();
				m.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
				m.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
				m.setDefaultSDK(true);
				m.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
				mobileConfigs.add(m);
			}
			return mobileConfigs;
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse failure returns null, and downloadNetParams then leaves configList
			// unchanged.
			return null;
		}
	}

	@Override
	public Boolean init(Context context, Object... params) {
		// Stores the context statically, so a later init on any instance replaces it for all.
		ctx = context;
		configList = scanConfigs(ctx);
		if (configList != null) {
			Log.d(TAG, "总共有" + configList.size() + "个配置");
			for (int i = 0; i < configList.size(); i++) {
				Log.d(TAG, "配置" + i + ":" + configList.get(i));
			}
		}
		// Returns true even when no config list could be loaded.
		return true;
	}

	@Override
	public synchronized int transCommand(byte[] command, int lenth,
			byte[] responseData, long timeout) {
		if (agent != null) {
			return agent.transCommand(command, lenth, responseData, timeout);
		} else {
			Log.d(TAG, "音频未初始化");
		}
		// -11 is returned only when there is no agent; any other value comes from the agent.
		return -11;
	}

	public boolean initAudioResource() {
		try {
			Log.d(TAG, "准备初始化音频资源");
			Utils.setStreamMusicToMax(ctx);
			// Disconnects, then sets up the static driver with amplitude decoding off, a 3000
			// timeout and the prefix on, and releases its audio before any query.
			disConnect();
			DovilaSDKInterface.setEnableAmpDecode(false);
			DovilaSDKInterface.setTimeOut(3000);
			DovilaSDKInterface.setCmdPrefix(true);
			DovilaSDKInterface.uninitAudio(); // 此处先将资源释放一次
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 为各平台特殊设备注册文件存储工具类
	 * 
	 * @param clz
	 */
	private static void registerFileUtils(Class<?> clz) {
		// Does nothing when there is no agent.
		if (agent != null) {
			agent.registerFileUtils(clz);
		}
	}

	// 特殊设备调试接口
	/**
	 * 直接设置指令是否显示前缀字节
	 * 
	 * @param showPrefix
	 */
	public static void setCmdPrefix(boolean showPrefix) {
		// A change made here lasts until cancel's finally block sets the prefix back to true.
		if (agent != null) {
			agent.setCmdPrefix(showPrefix);
		}
	}

	/**
	 * 设置录制的文件存储模式
	 * 
	 * @param modeCode
	 */
	private static void setFileSaveMode(int modeCode) {
		// Does nothing when there is no agent.
		if (agent != null) {
			agent.setFileSaveMode(modeCode);
		}
	}

}
