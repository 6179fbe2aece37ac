package sunmi.paylib;

import android.content.Context;

import com.sunmi.pay.hardware.aidl.system.BasicOpt;

/**
 * Stands in for Sunmi's pay-service client, which binds the terminal's system service: this one
 * connects at once to a local {@link BasicOpt}.
 */
public class SunmiPayKernel {

    private static SunmiPayKernel instance;

    public BasicOpt mBasicOpt;

    public static synchronized SunmiPayKernel getInstance() {
        if (instance == null) {
            instance = new SunmiPayKernel();
        }
        return instance;
    }

    public void connectPayService(Context context, ConnCallback callback) {
        if (mBasicOpt == null) {
            mBasicOpt = new BasicOpt();
        }
        // This stub calls back at once and never calls onServiceDisconnected, unlike Sunmi's
        // client, which calls both as its service binding connects and drops.
        callback.onServiceConnected();
    }

    public interface ConnCallback {

        void onServiceConnected();

        void onServiceDisconnected();
    }
}
