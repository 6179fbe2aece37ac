/*
 * Loads the class named by the config once, in the constructor, and each public method calls that
 * class's method of the same name through ReflectUtils.callMethod, with the argument types spelled
 * out. Most wrappers go through call, which logs any exception and returns null, so a caller of a
 * void wrapper never sees a failure. Only transCommand and disConnect turn a failure into a
 * result, -1 and false.
 */
package com.cylalix.audio.manage;

import android.content.Context;
import android.util.Log;

import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.audio.manage.util.ReflectUtils;

/**
 * One loaded audio driver: the static interface named by the config's target class, reached by
 * reflection, so that any driver variant can stand behind the manager.
 */
public class AudioAgent {
    private static final String TAG = "AudioAgent";

    private final MobileConfig config;
    private Class<?> target = null;

    public AudioAgent(MobileConfig config) {
        this.config = config;
        try {
            // If the class is not found, the error is only logged; target stays null, and the
            // constructor does not throw.
            target = Class.forName(config.getTargetClass());
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "no driver " + config.getTargetClass(), e);
        }
    }

    public MobileConfig getMobileConfig() {
        return config;
    }

    /**
     * The types name the driver method's declared parameters, such as long for transCommand's
     * timeout, so they must change with the driver's signature.
     */
    private Object invoke(String name, Object[] args, Class<?>... types) throws Exception {
        return ReflectUtils.callMethod(name, target, args, types);
    }

    private Object call(String name, Object[] args, Class<?>... types) {
        try {
            return invoke(name, args, types);
        } catch (Exception e) {
            Log.e(TAG, name + " failed", e);
            return null;
        }
    }

    public void initDovilaSDK() {
        // The config's baudrate code goes to the driver's initSDK boxed as an Integer to match
        // int.class.
        call("initSDK", new Object[]{config.getBaudrate()}, int.class);
    }

    public void initAudio() {
        // A null array and no types call a method that takes no arguments.
        call("initAudio", null);
    }

    public void uninitAudio() {
        call("uninitAudio", null);
    }

    /**
     * -1 when the driver cannot be called.
     */
    public int transCommand(byte[] command, int length, byte[] response, long timeout) {
        Object result = call("transCommand", new Object[]{command, length, response, timeout},
                byte[].class, int.class, byte[].class, long.class);
        // A failed call's null becomes -1; otherwise the driver's int comes back unboxed, for
        // example 12 stays 12.
        return result == null ? -1 : (Integer) result;
    }

    public void setMinAvailableAmplitude(int amplitude) {
        call("setMinAvailableAmplitude", new Object[]{amplitude}, int.class);
    }

    public void setEnableAmpDecode(boolean enable) {
        call("setEnableAmpDecode", new Object[]{enable}, boolean.class);
    }

    public void setMaxAmpDecodeTime(int time) {
        call("setMaxAmpDecodeTime", new Object[]{time}, int.class);
    }

    public void setTimeOut(int timeOut) {
        call("setTimeOut", new Object[]{timeOut}, int.class);
    }

    public void setCmdPrefix(boolean cmdPrefix) {
        call("setCmdPrefix", new Object[]{cmdPrefix}, boolean.class);
    }

    public void setAutoCheck(boolean check) {
        call("setAutoCheck", new Object[]{check}, boolean.class);
    }

    public void resetParams() {
        call("resetParams", null);
    }

    public void registerFileUtils(Class<?> fileUtilsClass) {
        call("registerFileUtils", new Object[]{fileUtilsClass}, Class.class);
    }

    public void setFileSaveMode(int mode) {
        call("setFileSaveMode", new Object[]{mode}, int.class);
    }

    /**
     * Releases the driver's audio; false when the driver cannot be called.
     */
    public boolean disConnect(Context context) {
        try {
            // The same driver method as uninitAudio, but called through invoke, so a failure can
            // be reported as false.
            invoke("uninitAudio", null);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "disConnect failed", e);
            return false;
        }
    }
}
