/*
 * Picks one communication backend from the type string in init's first content element, then
 * forwards every ICommunication call to it. Each init call first disconnects and drops any earlier
 * backend, so only one backend is live at a time. Until a backend is set, the boolean calls and
 * callMethod return false, and transCommand returns NOT_INIT_ERROR.
 */
package com.cylalix.device.inter;

import android.content.Context;
import android.os.Build;

import com.cylalix.audio.manage.AudioManager;
import com.cylalix.audio.manage.AudioManager_ICBC;
import com.cylalix.bluetooth.manage.BlueToothManage;
import com.cylalix.comm.inter.ICommunication;
import com.cylalix.tyblelib.DeviceBLEApi;
import com.cylalix.usb.manage.USBManage;

public class AndroidDeviceApi<T, V, D> implements ICommunication<Boolean, Context, Object> {

    /**
     * Backend chosen by init; stays null when init gets no contents, an unknown type, or a BLE
     * request on SDK below 18.
     */
    private ICommunication<Boolean, Context, Object> target = null;
    private Context context = null;
    /**
     * Returned by transCommand in place of a device result when no backend is set.
     */
    private static int NOT_INIT_ERROR = -15;

    public static void main(String[] args) {

    }

    @Override
    public Object callMethod(Object[] params) {
        if (target != null) {
            return target.callMethod(params);
        }
        // Boxed Boolean false, so callers get false rather than null when no backend is set.
        return false;
    }

    @Override
    public boolean cancel() {
        if (target != null) {
            return target.cancel();
        }
        return false;
    }

    @Override
    public boolean connect(Object object) {
        if (target != null) {
            return target.connect(object);
        }
        return false;
    }

    @Override
    public boolean disConnect() {
        if (target != null) {
            return target.disConnect();
        }
        return false;
    }

    public Object getDelegate() {
        return target;
    }

    @Override
    public Boolean init(Context paramter, Object... contents) {
        // The old backend is disconnected before it is dropped, so a second init does not leave
        // its connection open.
        if (target != null) {
            target.disConnect();
            target = null;
        }
        context = paramter;
        // target was already cleared above, so a failed init also undoes any earlier successful
        // one.
        if (contents == null || contents.length == 0) {
            return false;
        } else if ("AudioDevice".equals(contents[0])) {
            if (contents.length >= 2) {
                if (contents[1] != null && contents[1].equals("ICBC_DRIVER")) {
                    target = new AudioManager_ICBC();
                }
            }
            if (target == null) {
                target = new AudioManager<>();
            }
            return target.init(context, "");
        } else if ("BlueToothDevice".equals(contents[0])) {
            target = new BlueToothManage();
            // The whole contents array, type string included, is passed on, so the backend's data
            // starts at index 1.
            return target.init(context, contents);
        } else if ("BleDevice".equals(contents[0])) { //匹配到BLE设备
            // SDK_INT below 18 returns false before a DeviceBLEApi is created, leaving target
            // null.
            int version = Build.VERSION.SDK_INT;
            String sysVersion = Build.VERSION.RELEASE;
            System.out.println("检测到Android SDK版本号:" + version + "\n系统版本:" + sysVersion);
            /********** 判断系统版本是否符合要求 **********/
            if (version < 18)
            {
                System.out.println("当前系统版本不支持BLE");
                return false;
            }
            target = new DeviceBLEApi();
            return target.init(context, "");
        } else if ("USBDevice".equals(contents[0])) {
            target = new USBManage<>();
            // For USB, contents[1] and contents[2] must be int[] vendor and product ID lists, and
            // contents[3] is an optional listener.
            return target.init(context, contents);
        }

        return false;
    }

    @Override
    public int transCommand(byte[] sendbuf, int sendLen, byte[] recvBuf, long timeout) {
        if (target != null) {
            return target.transCommand(sendbuf, sendLen, recvBuf, timeout);
        } else {
            return NOT_INIT_ERROR;
        }
    }

}
