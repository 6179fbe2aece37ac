/*
 * Turns results from the BLE layer's callback into updates of the shared BlueManager: its devices
 * list and its isConnected, conDevice and isScanning flags. It also reports to that manager's
 * blueStateListener. Each result is dispatched on dcBle.getAction(). A found device, a disconnect,
 * a finished initialization, the end of a scan and an error code change state or notify the
 * listener. Actions 1, 2, 3, 7 and 8 are only logged, and any other action is ignored.
 */
package com.zaldalia.p27.lib.model;

import com.zaldalia.p27.lib.bluetooth4.DcBle;
import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.bluetooth4.DcBleListener;
import com.zaldalia.p27.lib.util.DCCharUtils;

class BleEventListener implements DcBleListener
{
    final BlueManager manager;

    BleEventListener(BlueManager blueManager) {
        this.manager = blueManager;
    }

    @Override
    public void onComplete(DcBle dcBle) {
        DCCharUtils.showLogD("BlueManager", " DcBleListener onComplete  dcBle.getMsg()");
        if(dcBle != null) {
            String tag = "BlueManager";
            DCCharUtils.showLogD(tag, "dcBle.getMsg() >>>>> " + dcBle.getMsg());
            String message;
            // Branches that change state return early, so only actions 1, 2, 3, 7 and 8 reach the
            // single log call after the chain.
            int action = dcBle.getAction();
            if(action == 0) {
                DCCharUtils.showLogD(tag, " AddOk");
                // For action 0 the biz object is the found device. A null biz adds nothing and
                // notifies no one.
                DcBleDevice device = (DcBleDevice)dcBle.getBiz();
                if(device != null) {
                    this.manager.devices.add(device);
                    this.manager.blueStateListener.scanDeviceState(1, device);
                }
                return;
            } else if(action == 1) {
                message = " ConnectOk";
            } else if(action == 2) {
                DCCharUtils.showLogD(tag, " 读取数据成功 ");
                message = " ReadOk get the hexString is >>>>> " + dcBle.getMsg();
            } else if(action == 3) {
                message = " 写入数据成功 ";
            } else if(action == 5) {
                DCCharUtils.showLogD(tag, " 断开蓝牙连接 ");
                // A disconnect is reported only when a device was connected. Without a conDevice,
                // isConnected is left as it is.
                if(this.manager.conDevice != null) {
                    this.manager.isConnected = false;
                    this.manager.blueStateListener.conDeviceState(2, this.manager.conDevice);
                }
                return;
            } else if(action == 6) {
                DCCharUtils.showLogD(tag, " 初始化成功 ");
                this.manager.isConnected = true;
                // For action 6 the biz object is the device now ready. It replaces conDevice
                // before state 1 is reported, so the listener receives the new device.
                this.manager.conDevice = (DcBleDevice)dcBle.getBiz();
                this.manager.blueStateListener.conDeviceState(1, this.manager.conDevice);
                return;
            } else if(action == 7) {
                message = "读取距离成功";
            } else if(action == 8) {
                message = "成功启动蓝牙service";
            } else if(action == 9) {
                DCCharUtils.showLogD(tag, "停止扫描");
                // Because of the isScanning guard, a repeated stop-scan event notifies the
                // listener only once per scan.
                if(this.manager.isScanning) {
                    this.manager.isScanning = false;
                    this.manager.blueStateListener.scanDeviceState(0, (DcBleDevice)null);
                }
                return;
            } else if(action == 10) {
                int status = dcBle.getStatus();
                // For action 10 the biz object is cast to String, the device address, unlike the
                // DcBleDevice of actions 0 and 6.
                DCCharUtils.showLogD(tag, "errorCode::" + status + ">>>errorMsg::" + dcBle.getMsg() + ">>>deviceAddress::" + (String)dcBle.getBiz());
                // Status codes 101, 103, 104 and 120 are only logged. Codes 105 and 102 report
                // connect state 0 with the current conDevice, which may be null. Code 124 reports
                // the scan as ended. Any other code is only logged.
                if(status != 101 && status != 103 && status != 104 && status != 120) {
                    if(status == 105 || status == 102) {
                        this.manager.blueStateListener.conDeviceState(0, this.manager.conDevice);
                        return;
                    }
                    if(status == 124) {
                        this.manager.blueStateListener.scanDeviceState(0, (DcBleDevice)null);
                        return;
                    }
                }
                return;
            } else {
                return;
            }

            DCCharUtils.showLogD(tag, message);
        }

    }
}
