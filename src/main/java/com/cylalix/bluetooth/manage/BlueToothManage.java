/*
 * Wraps the SDK's BlueToothApi behind a generic manage interface and keeps session settings in the
 * shared static BlueToothConfig. init enables the adapter, loads per-model configs, applies caller
 * arguments, and builds the event handler and the static BlueToothUtil that later calls rely on.
 * connect and disConnect hand work to the SDK or util, then busy-wait on the util's ACL flag;
 * their outcome is posted to the inner handler, which drives dialogs and toasts. transCommand
 * forwards data exchanges and keeps success statistics in SharedPreferences, keyed by device
 * address and connection type. init must run first, because it sets mContext, adapter, mHandler
 * and utils.
 */
package com.cylalix.bluetooth.manage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.cylalix.bluetooth.manage.abs.BlueToothConnHandler;
import com.cylalix.bluetooth.manage.inter.BlueToothManageInterface;
import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.bluetooth.manage.util.BtConfigBean;
import com.cylalix.audio.manage.util.ReflectUtils;
import com.cylalix.bluetooth.manage.util.XmlUtil;
import com.cylalix.bluetooth.util.ConfigUtils;
import com.cylalix.bluetoothsdk.BlueToothApi;
import com.cylalix.bluetoothsdk.connect.ConnectConfigs;
import com.cylalix.bluetoothsdk.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BlueToothManage<T, V, D> implements
		BlueToothManageInterface<Boolean, Context, java.lang.Object> {
	private static final String TAG = "BlueToothManage";
	private final String RECORDER = "BT_SDK_CONFIGS";
	private BluetoothAdapter adapter = null;
	/**
	 * Static, so it is shared by every instance; each initParams call unregisters the previous
	 * instance's receiver before replacing it.
	 */
	private static BlueToothUtil utils;
	private Context mContext = null;
	/**
	 * Filled by init from XmlUtil and replaced by downloadNetParams; initParams reads it to choose
	 * a connection type for the target device type.
	 */
	private List<BtConfigBean> configList = null;
	private BlueToothEventHandler mHandler = null;
	/**
	 * Prefix of the SharedPreferences file name; transCommand appends the current address and
	 * connection type so each device and type pair keeps separate counts.
	 */
	private final String TRANSCOMMAND_STATISTICS = "TRANSCOMMAND_STATISTICS";

	/**
	 * Zero means the stored statistics have not been loaded yet; connect resets it so the next
	 * transCommand reloads the counts for the new device.
	 */
	private int transCount = 0;
	private int successCount = 0;

	/**
	 * Turns connection events from BlueToothConnHandler into UI feedback; each callback checks the
	 * dialog and toast flags in BlueToothConfig and uses the static utils and the mContext set in
	 * init.
	 */
	class BlueToothEventHandler extends BlueToothConnHandler {

		@Override
		public void onBlueToothDevice_CloseBluetooth() {
			closeBlueTooth();
		}

		@Override
		public void onBlueToothDevice_ConnectFail() {
			if (BlueToothConfig.isDialogVisible()) {
				utils.closeProgressDialog();
			}
			if (BlueToothConfig.isToastVisible()) {
				Toast.makeText(mContext, "蓝牙连接失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onBlueToothDevice_ConnectSuccess() {
			if (BlueToothConfig.isDialogVisible()) {
				utils.closeProgressDialog();
			}
			if (BlueToothConfig.isToastVisible()) {
				Toast.makeText(mContext, "蓝牙连接成功", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onBlueToothDevice_Connecting() {
			if (BlueToothConfig.isDialogVisible()) {
				utils.showProgressDialog("正在连接设备 ...");
			}
		}

		@Override
		public void onBlueToothDevice_Disconnect() {
			// Clearing the shared flag here keeps isConnected and disConnect in step with
			// disconnects that the app did not request.
			BlueToothConfig.BT_CONN_STATE = false;
			if (BlueToothConfig.isDialogVisible()) {
				utils.closeProgressDialog();
			}
			if (BlueToothConfig.isToastVisible()) {
				Toast.makeText(mContext, "蓝牙连接断开", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onBlueToothDevice_Disconnecting() {
			if (BlueToothConfig.isDialogVisible()) {
				utils.showProgressDialog("正在断开设备 ...");
			}
		}

		@Override
		public void onBlueToothDevice_Found(BluetoothDevice result) {
			// Each found device is added to the shared map, then the whole map is listed again
			// with this handler passed along.
			BlueToothConfig.addDevice(result);
			utils.listDevice(mContext, BlueToothConfig.getDeviceMap(), this);
		}

	}

	@Override
	public Object callMethod(Object[] array) {
		// Expects exactly four elements: method name, target, argument array and parameter types.
		// Any other length, or a reflection error, gives null.
		if (array != null && array.length == 4) {
			try {
				return ReflectUtils.callMethod((String) array[0], array[1],
						(Object[]) array[2], (Class[]) array[3]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public boolean cancel() {
		BlueToothApi.cancel();
		// Spins for one second without sleeping after sending the cancel, before reading the
		// device's reply.
		long start = SystemClock.elapsedRealtime();
		while (true) {
			long end = SystemClock.elapsedRealtime();
			if (end - start <= 1000)
				continue;
			else
				break;
		}
		byte[] readBuf = new byte[300];
		// Reads only, with a null write buffer and zero length, waiting up to 3000 ms; the final
		// true differs from the false that transCommand passes.
		int ret = BlueToothApi.transCommand(null, 0, readBuf, 3000, true);
		Log.d(TAG, "cancel return" + Utils.bytesToHexString(readBuf, ret));
		// Success needs exactly 10 reply bytes, and the first must print as hex "81"; any other
		// length or first byte gives false.
		if (ret == 10) {
			String rsp = Utils.bytesToHexString(readBuf, 1);
			if (rsp.equals("81")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 取消搜索
	 * 
	 * @return
	 */
	public boolean cancelDiscovery() {
		return BlueToothConfig.cancelDiscovery();
	}

	/**
	 * 检查当前机型蓝牙参数是否存在
	 * 
	 * @param dnPrefix
	 *            PN号前缀
	 * @return true 存在，false不存在
	 */
	public boolean checkBTParamsExistingState(String dnPrefix) {
		// Reloads the list from XmlUtil rather than using configList, and compares device types
		// case-insensitively. A null entry ends the search with false even if a later entry would
		// match.
		try {
			if (mContext == null) {
				Log.d(TAG, "音频未初始化");
				return false;
			}
			List<BtConfigBean> templist = XmlUtil.getCurrentModelList(mContext);
			if (templist == null || templist.size() == 0) {
				return false;
			}
			for (int i = 0; i < templist.size(); i++) {
				BtConfigBean tconfig = templist.get(i);
				if (tconfig == null) {
					Log.d(TAG, "当前配置项为空");
					return false;
				}
				if (tconfig.getDeviceType() != null
						&& tconfig.getDeviceType().equalsIgnoreCase(
								dnPrefix)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 关闭蓝牙
	 * 
	 * @return
	 */
	public boolean closeBlueTooth() {
		// Stops discovery before disabling; it relies on adapter having been set by init.
		BlueToothUtil.cancelDiscovery();
		return adapter.disable();
	}

	@Override
	public boolean connect(java.lang.Object object) {
		// Resetting transCount only after a successful connect makes statistics load for the newly
		// recorded address.
		boolean ret = cDevice(object);
		if (ret) {
			transCount = 0;
		}
		return ret;
	}

	private boolean cDevice(java.lang.Object object) {
		Log.d(TAG, "当前配置连接方式:" + BlueToothConfig.getBtConnType());
		BluetoothDevice targetDevice = (BluetoothDevice) object;
		// Stored so transCommand can build the statistics key for this device.
		BlueToothConfig.currentBtAddress = targetDevice.getAddress();
		System.out.println("targetDevice:btName = " + targetDevice.getName()
				+ "  btAddress = " + targetDevice.getAddress());
		boolean isConn = BlueToothApi.connectDevice(targetDevice,
				BlueToothConfig.getBtConnType());
		if (isConn) {
			// 如果蓝牙连接成功，通知正在连接
			mHandler.obtainMessage(2)
					.sendToTarget();
		} else {
			// 如果蓝牙连接失败，通知连接失败
			isConn = false;
			mHandler.obtainMessage(3)
					.sendToTarget();
			BlueToothConfig.BT_CONN_STATE = isConn;
			BlueToothConfig.cancelDiscovery();
			return false;
		}

		// Busy-waits without sleeping until the util's ACL flag reports a link, or 8000 ms pass;
		// on timeout, message 3 is posted just as for an immediate failure.
		long stime = SystemClock.elapsedRealtime();
		while (true) {
			// 等待蓝牙连接完成
			long ntime = SystemClock.elapsedRealtime();
			if (ntime - stime > 8000) {
				isConn = false;
				mHandler.obtainMessage(3)
						.sendToTarget();
				break;
			}
			if (BlueToothUtil.ACL_BT_CONN_STATE) {
				break;
			}
		}
		// Both outcomes update the shared connected flag and stop discovery.
		BlueToothConfig.BT_CONN_STATE = isConn;
		BlueToothConfig.cancelDiscovery();
		return isConn;
	}

	@Override
	public boolean disConnect() {
		// 如果当前未连接，则返回true
		if (!BlueToothConfig.BT_CONN_STATE) {
			return true;
		}
		boolean isDisconn = false;
		try {
			// Asks the util to close the link, then spins up to 30000 ms for the ACL flag to
			// clear.
			utils.closeBluetoothConnection();
			long stime = SystemClock.elapsedRealtime();
			while (true) {
				// 等待蓝牙断开完成
				long ntime = SystemClock.elapsedRealtime();
				if (ntime - stime > 30000) {
					isDisconn = false;
					break;
				}
				if (!BlueToothUtil.ACL_BT_CONN_STATE) {
					isDisconn = true;
					break;
				}
			}
			// A timeout leaves the state marked as connected, so isConnected stays true.
			BlueToothConfig.BT_CONN_STATE = !isDisconn;
			return isDisconn;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path after the early return, including exceptions.
			utils.closeProgressDialog();
		}
		return false;
	}

	/**
	 * 下载网络参数
	 * 
	 * @param params
	 *            网络下载的配置参数
	 * @return
	 */
	public boolean downloadNetParams(String params) {
		try {
			if (mContext == null) {
				Log.d(TAG, "蓝牙SDK未初始化");
				return false;
			}
			if (configList != null && configList.size() != 0) {
				Log.d(TAG, "当前已有配置信息,准备更新成网络下载的参数");
			} else {
				Log.d(TAG, "当前无配置信息,准备保存网络下载的参数");
			}
			if (params == null || params.trim().length() == 0) {
				Log.d(TAG, "网络下载的参数为空，更新配置失败");
				return false;
			}
			// params is expected to hold one or more mobile elements without a root; wrapping them
			// in allConfigs gives the parser a single document element.
			StringBuilder sb = new StringBuilder();
			sb.append("<allConfigs>");
			sb.append(params);
			sb.append("</allConfigs>");
			String tps = sb.toString();
			Log.d(TAG, "准备获取所有参数数据");
			// 配置网络下载的参数
			List<BtConfigBean> temp = getAllConfigs(new ByteArrayInputStream(
					tps.getBytes()));
			if (temp != null) {
				Log.d(TAG, "总共有" + temp.size() + "个配置");
				for (int i = 0; i < temp.size(); i++) {
					Log.d(TAG, "配置" + i + ":" + temp.get(i));
				}
				// The in-memory list is replaced before the directory check, so a false return can
				// still leave the new configs active for this session.
				configList = temp;
			} else {
				Log.d(TAG, "网络下载的参数解析失败，更新配置失败");
				return false;
			}

			// 将配置保存到本地
			boolean hasCheck = ConfigUtils.isCheckedDir(mContext);
			if (hasCheck) {
				ConfigUtils.cacheConfig(mContext, configList,
						"mobileConfigs");
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 设置禁止多种连接方式同时使用
	 * 
	 * @param isForbid
	 */
	public void forbidMultiConnectTypes(boolean isForbid) {
		ConnectConfigs.setFORBID_MUTI_CONNTYPES(isForbid);
	}

	/**
	 * 得到所有配置文件列表
	 * 
	 * @param inputStream
	 * @return
	 */
	private List<BtConfigBean> getAllConfigs(InputStream inputStream) {
		// Only direct children of the root named mobile become beans, taking the model attribute
		// and the deviceType, factory and connType child texts; other nodes are skipped. Parse
		// failures give null, and a document without mobile elements gives an empty list.
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document document = null;
		try {
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			document = builder.parse(inputStream);
			Element element = document.getDocumentElement();
			NodeList modelList = element.getChildNodes();
			List<BtConfigBean> tempList = new ArrayList<BtConfigBean>();
			for (int i = 0; i < modelList.getLength(); i++) {
				Node mnode = modelList.item(i);
				String mnodeName = mnode.getNodeName();
				if (mnodeName == null || !mnodeName.equals("mobile")) {
					continue;
				}
				NodeList mobiles = mnode.getChildNodes();

				BtConfigBean configBean = new BtConfigBean();
				Node btName = mnode.getAttributes().getNamedItem("model");
				if (btName != null) {
					configBean.setModel(btName.getNodeValue());
				}
				for (int j = 0; j < mobiles.getLength(); j++) {
					Node mana = mobiles.item(j);
					String nodeName = mana.getNodeName();
					if (!nodeName.equals("#text")) {
						if (nodeName.equals("deviceType")) {
							configBean.setDeviceType(getChildValue(mana));
						} else if (nodeName.equals("factory")) {
							configBean.setFactory(getChildValue(mana));
						} else if (nodeName.equals("connType")) {
							configBean.setConnType(getChildValue(mana));
						}
					}
				}
				tempList.add(configBean);
			}
			return tempList;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the first text child with every space character removed, so " 2 1 " becomes "21";
	 * tabs and newlines are kept. An element with no text child gives null.
	 */
	private String getChildValue(Node node) {
		NodeList manas = node.getChildNodes();
		if (manas != null) {
			for (int k = 0; k < manas.getLength(); k++) {
				Node string = manas.item(k);
				if ("#text".equals(string.getNodeName())) {
					return string.getNodeValue().replace(" ", "");
				}
			}
		}
		return null;
	}

	/**
	 * 初始化参数
	 * 
	 * <pre>
	 *      对BlueToothConfig进行初始化设置，接受的参数含义如下：
	 *      参数1：连接设备使用的连接方式(可为空)
	 *      参数2：连接设备的DeviceType(可为空)
	 *      参数3：是否开启进度条提示框(可为空)
	 *      参数4：是否开启Toast(可为空)
	 *      参数5：是否在初始化SDK后自动进行蓝牙扫描(boolean类型)
	 * </pre>
	 * 
	 * @param args
	 * @return
	 */
	private boolean initParams(java.lang.Object[] args) {
		// Index 0 is never read. Index 2 is the device type, 1 the connection type, 3 the dialog
		// flag, 4 the toast flag and 5 the scan flag. The device type is handled first so that an
		// explicit connection type can then be merged over one picked from config.
		try {
			if (args != null && args.length > 2) {
				if (args[2] != null) {
					BlueToothConfig.setTargetDeviceType(args[2].toString());
					if (configList != null && configList.size() > 0) {
						setConnFromConfig(args[2].toString());
					}
				}
			}
			if (args != null && args.length > 1) {
				if (args[1] != null) {
					// A connection type packs the mode in the low four bits and the channel above
					// them. Each non-zero part of the argument replaces the current one: with
					// current 0x21 (mode 1, channel 2) and argument 3 (mode 3, channel 0), the
					// result is (2<<4)+3 = 35.
					int btConn = BlueToothConfig.getBtConnType();
					if (btConn != 0) {
						int curConn = btConn & 0x0f;
						int curChannel = btConn >> 4;
						Log.d(TAG, "当前currentConfig:" + btConn);
						Log.d(TAG, "当前currentConn:" + curConn
								+ " currentChannel" + curChannel);
						int tconn = Integer.parseInt(args[1].toString());
						int conn = tconn & 0x0f;
						int channel = tconn >> 4;
						Log.d(TAG, "传入conn:" + conn + " channel" + channel);
						curConn = conn == 0 ? curConn : conn;
						curChannel = channel == 0 ? curChannel : channel;
						int newConn = (curChannel << 4) + curConn;
						BlueToothConfig.setBtConnType(newConn);
						Log.d(TAG, "最终连接方式:" + newConn);
					} else {
						// No type was picked from config, because init reset it to 0, so the
						// argument is stored as given in decimal.
						BlueToothConfig.setBtConnType(Integer
								.parseInt(args[1].toString()));
					}
				}
			}
			if (args != null && args.length > 3) {
				if (args[3] != null) {
					BlueToothConfig.setDialogVisibleConfig(Integer
							.parseInt(args[3].toString()));
				}
			}
			if (args != null && args.length > 4) {
				if (args[4] != null) {
					BlueToothConfig.setToastVisibleConfig(Integer
							.parseInt(args[4].toString()));
				}
			}
			if (args != null && args.length > 5) {
				if (args[5] != null) {
					if (args[5] instanceof Boolean) {
						BlueToothConfig.setInitWithBTScan((Boolean) args[5]);
					} else {
						Log.w(TAG, "设置初始化扫描参数不正确，应该传入boolean类型数据");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.mHandler = new BlueToothEventHandler();
		if (BlueToothManage.utils != null) {
			BlueToothManage.utils.unRegisteReceiver();
		}
		BlueToothManage.utils = new BlueToothUtil(this, mContext, mHandler);
		// Drops any SDK connection, stops discovery and empties the found items so the new session
		// starts clean.
		BlueToothApi.disconnectDevice();
		BlueToothConfig.cancelDiscovery();
		BlueToothUtil.items.clear();
		return true;
	}

	@Override
	public Boolean init(Context context, java.lang.Object... args) {
		adapter = BluetoothAdapter.getDefaultAdapter();
		this.mContext = context;
		// Reset to 0 so initParams can tell whether setConnFromConfig chose a type.
		BlueToothConfig.setBtConnType(0);
		// If the adapter cannot be enabled within 8 s, configs and arguments are not applied and
		// no handler is created.
		if (!openBlueTooth()) {
			return false;
		}
		configList = XmlUtil.getCurrentModelList(this.mContext);
		if (configList != null) {
			Log.d(TAG, "匹配本机的总共有" + configList.size() + "个配置");
			for (int i = 0; i < configList.size(); i++) {
				Log.d(TAG, "配置" + i + ":" + String.valueOf(configList.get(i)));
			}
		}
		initParams(args);
		Log.d(TAG, "当前配置连接方式:" + BlueToothConfig.getBtConnType());
		// When a scan is requested, init returns whatever starting discovery returns.
		if (BlueToothConfig.isInitWithBTScan()) {
			return startDiscovery();
		}
		return true;
	}

	@Override
	public boolean isConnected() {
		return BlueToothConfig.BT_CONN_STATE == true;
	}

	private boolean openBlueTooth() {
		boolean isEnable = adapter.isEnabled();
		if (!isEnable) {
			// 如果蓝牙没开启过，则打开蓝牙
			Log.d(TAG, "蓝牙未开启");
			// Requests enabling, then polls isEnabled in a busy loop for up to 8000 ms.
			adapter.enable();
			long stime = SystemClock.elapsedRealtime();
			while (true) {
				long ntime = SystemClock.elapsedRealtime();
				if (ntime - stime > 8000) {
					isEnable = false;
					break;
				}
				if (adapter.isEnabled()) {
					isEnable = true;
					break;
				}
			}
			if (!isEnable) {
				// 如果蓝牙开启超时
				Log.d(TAG, "蓝牙开启失败");
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean powerOff() {
		try {
			byte[] buf = new byte[300];
			BlueToothApi.transCommand(0, buf);
			// -127 is the signed byte 0x81, the same success code that cancel checks for.
			if (buf[0] == -127) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public byte[] powerOn() {
		try {
			byte[] buf = new byte[300];
			int ret = BlueToothApi.transCommand(1, buf);
			// Trims the reply to the returned length; a negative length makes this allocation
			// throw, and the catch then returns null.
			byte[] res = new byte[ret];
			System.arraycopy(buf, 0, res, 0, ret);
			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean setDeviceParam() {
		try {
			byte[] buf = new byte[300];
			// Returns true whenever the call does not throw; the reply is not examined.
			BlueToothApi.transCommand(2, buf);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void setConnFromConfig(String dnPrefix) {
		try {
			// The first entry whose device type equals the prefix (case-sensitive) or is "*" wins,
			// so a wildcard listed before a specific entry takes precedence. connType is parsed as
			// hex: "21" gives 33.
			for (int i = 0; i < configList.size(); i++) {
				if (dnPrefix != null
						&& dnPrefix.equals(configList.get(i).getDeviceType())) {
					BlueToothConfig.setBtConnType(Integer.parseInt(
							configList.get(i).getConnType(), 16));
					Log.d(TAG, "设置PN号:" + dnPrefix + "连接方式为"
							+ BlueToothConfig.getBtConnType());
					break;
				}
				if (configList.get(i).getDeviceType().equals("*")) {
					BlueToothConfig.setBtConnType(Integer.parseInt(
							configList.get(i).getConnType(), 16));
					Log.d(TAG,
							"设置通用连接方式为"
									+ BlueToothConfig.getBtConnType());
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 开始搜索
	 * 
	 * @return
	 */
	public boolean startDiscovery() {
		return BlueToothConfig.startDiscovery();
	}

	@Override
	public int transCommand(byte[] writeData, int writeLen, byte[] readData,
			long timeout) {
		int recvLen = BlueToothApi.transCommand(writeData, writeLen, readData,
				timeout, false);
		// On the first call after connect, loads the stored totals for this address and type into
		// the counters.
		if (transCount == 0) {
			try {
				String tmpBtAddr = BlueToothConfig.currentBtAddress;
				int tmpType = BlueToothConfig.getBtConnType();
				SharedPreferences pref = mContext.getSharedPreferences(
						TRANSCOMMAND_STATISTICS + tmpBtAddr + tmpType,
						Context.MODE_PRIVATE);
				transCount = pref.getInt("total", 0);
				successCount = pref.getInt("success", 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Successes are counted only while fewer than 200 calls have been recorded.
		if (recvLen > 0 && transCount < 200) {
			successCount++;
		}
		transCount++;
		// Saves every fifth call up to the 200th (5, 10, … 200); after that, counts grow only in
		// memory and are never stored.
		if (transCount <= 200 && transCount % 5 == 0) {
			try {
				String tmpBtAddr = BlueToothConfig.currentBtAddress;
				int tmpType = BlueToothConfig.getBtConnType();
				SharedPreferences pref = mContext.getSharedPreferences(
						TRANSCOMMAND_STATISTICS + tmpBtAddr + tmpType,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("total", transCount);
				editor.putInt("success", successCount);
				editor.commit();
				Log.d(TAG, "log comm:" + TRANSCOMMAND_STATISTICS + tmpBtAddr
						+ tmpType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return recvLen;
	}
}
