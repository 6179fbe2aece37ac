/*
 * Calls methods of a separately supplied file-utility class purely by reflection, looking each
 * method up by name and parameter types on every call. The class comes either from install, which
 * loads it by name from another installed package through BlueHandler, or from register; both set
 * state to STATE_READY. Each public call method except install and register returns at once while
 * no class is set. Exceptions from lookup or invocation are printed and swallowed.
 */
package com.cylalix.audio.driver.core.reflect3;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.V.util.ByteUtil;
import com.cylalix.audio.driver.core.V.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileUtilsReflector {
    private static BlueHandler packageLoader;
    public static Class fileUtilsClass;
    public static int state = -1;
    public static final int STATE_NONE = -1;
    public static final int STATE_READY = 1;

    /**
     * Has no null check of its own; appendAudio calls it only after checking fileUtilsClass.
     */
    private static synchronized Object fetchInstance() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method m = fileUtilsClass.getDeclaredMethod("getInstance");
        Object o = m.invoke(fileUtilsClass);
        return o;
    }
    /**
     * Returns null when no class is set or when the lookup or the call throws.
     */
    public synchronized static Object createInstance(int mode, int rate) {
        if (fileUtilsClass == null) {
            return null;
        }
        Object o = null;
        try {
            Method m = fileUtilsClass.getDeclaredMethod("createInstance", new Class[]{int.class, int.class});
            o = m.invoke(fileUtilsClass, mode, rate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }
    public static void saveDate(int rate, String message) {
        if (fileUtilsClass == null) {
            return;
        }
        try {
            Method m = fileUtilsClass.getDeclaredMethod("saveDate", new Class[]{int.class, String.class});
            // The Class object is passed as receiver, which Java's Method.invoke ignores for a
            // static method.
            m.invoke(fileUtilsClass, rate, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * If the package or class cannot be found, the exception is printed and both fileUtilsClass
     * and state keep their previous values.
     */
    public static void install(PackageManager manager) {
        packageLoader = new BlueHandler(manager);
        try {
            fileUtilsClass = packageLoader.loadClass("com.cylalix.dovila.filetool", "com.cylalix.dovila.filetool.FileUtils");
            state = STATE_READY;
            Logger.info("FileUtilsReflect", "fileUtils installed");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    public static void register(Class clazz) {
        Logger.info("FileUtilsReflect", "fileUtils registered!");
        fileUtilsClass = clazz;
        state = STATE_READY;
    }

    public static void setIp(String ip) {
        if (fileUtilsClass == null) {
            Logger.warn("FileUtilsReflect", "fileUtilsClass is null!");
            return;
        }
        try {
            Method m = fileUtilsClass.getDeclaredMethod("setIp", new Class[]{String.class});
            m.invoke(fileUtilsClass, ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs ByteUtil.convert over the whole array, then hands that same array to appendDate. Unlike
     * the other calls, appendDate is invoked on the object returned by the class's getInstance.
     */
    public static void appendAudio(short[] message) {
        if (fileUtilsClass == null) {
            return;
        }
        try {
            ByteUtil.convert(message, 0, message.length);
            Object instance = fetchInstance();
            Method m = fileUtilsClass.getDeclaredMethod("appendDate", new Class[]{short[].class});
            m.invoke(instance, new Object[]{message});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
