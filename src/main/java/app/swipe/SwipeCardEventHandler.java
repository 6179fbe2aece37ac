/*
 * Forwards each reader-link event to the handler's listener, and drops it when the handler has no
 * listener. A successful connect first reports bonding, then reads the terminal info, stores its
 * KSN in the handler's static transInfoData and reports the KSN or an error.
 */
package app.swipe;

import app.mpos.core.event.SwipeEventHandler;

import com.welvimex.mposlib.exception.SDKException;
import com.welvimex.mposlib.model.TerminalInfo;
import com.welvimex.mposlib.swipe.SwipeDevice;

/**
 * Reports the reader link's events to the handler's listener; once connected it reads the KSN
 * that the handler's card paths need.
 */
class SwipeCardEventHandler implements SwipeEventHandler {
    private final SwipeCardHandler handler;

    SwipeCardEventHandler(SwipeCardHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onBluetoothBonding() {
        if (handler.listener != null) {
            handler.listener.onBluetoothBounding();
        }
    }

    @Override
    public void onConnectedDevice(boolean flag) {
        // With no listener a connect does not read the KSN either, so transInfoData keeps its old
        // value.
        if (handler.listener == null) {
            return;
        }
        if (!flag) {
            handler.listener.onConnectTimeOut();
            return;
        }
        handler.listener.onBluetoothBounded();
        TerminalInfo terminalInfo = null;
        try {
            terminalInfo = SwipeDevice.getTerminalInfo();
        } catch (SDKException e) {
            e.printStackTrace();
        }
        // Set before the listener hears of the result, and to "" when the read failed.
        SwipeCardHandler.transInfoData = terminalInfo == null ? "" : terminalInfo.getKsn();
        if (terminalInfo == null) {
            // Error code 5 means the terminal info could not be read.
            handler.listener.onError(5, "获取设备信息错误");
        } else {
            handler.listener.onGetKsnCompleteted(terminalInfo.getKsn());
        }
    }

    @Override
    public void onDisconnectedDevice() {
        if (handler.listener != null) {
            handler.listener.onDeviceDisConnected();
        }
    }
}
