/*
 * Bridges to a file utility class that is reached only through reflection, looking up each method
 * by name and parameter types on every call. The class is set either by registerFileUtils or by
 * installFileUtils, which loads it from another installed package through PluginClassLoader; both
 * mark status installed. The other public methods return early (null from createFileUtilsInstance)
 * while no class is set. Exceptions from the lookup or the call are printed and swallowed.
 */
package com.cylalix.audio.driver.core.dovila.reflect;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.I.util.AudioLogger;
import com.cylalix.audio.driver.core.I.util.ByteUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileUtilsBridge {
    public static final int STATUS_INSTALLED = 1;
    public static final int STATUS_NOT_INSTALLED = -1;

    /**
     * Starts not installed and is only ever set to installed here, never reset.
     */
    public static int status = STATUS_NOT_INSTALLED;
    public static Class fileUtilsClass;

    private static PluginClassLoader pluginLoader;


    /**
     * Calls the static createInstance(int, int). Reflection ignores the receiver for static
     * methods, and any failure yields null.
     */
    public synchronized static Object createFileUtilsInstance(int length, int tag) {
        if (fileUtilsClass == null)
            return null;
        try {
            Method createMethod = fileUtilsClass.getDeclaredMethod(
                    "createInstance", int.class, int.class);
            return createMethod.invoke(fileUtilsClass, length, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Callers check fileUtilsClass first, since a null class would throw here.
     */
    private synchronized static Object fetchInstance()
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        Method getInstanceMethod = fileUtilsClass
                .getDeclaredMethod("getInstance");
        Object instance = getInstanceMethod.invoke(fileUtilsClass);
        return instance;
    }

    /**
     * Calls the static saveDate(int, String) with the tag and name.
     */
    public static void saveFileData(int tag, String name) {

        if (fileUtilsClass == null)
            return;

        try {
            Method getInstanceMethod = fileUtilsClass.getDeclaredMethod(
                    "saveDate", int.class, String.class);
            getInstanceMethod.invoke(fileUtilsClass, tag, name);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void setFileUtilsIp(String ip) {
        if (fileUtilsClass == null) {
            AudioLogger.error("FileUtilsReflect", "fileUtilsClass is null!");
            return;
        }
        try {
            Method getInstanceMethod = fileUtilsClass.getDeclaredMethod(
                    "setIp", String.class);
            getInstanceMethod.invoke(fileUtilsClass, ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void appendSamples(short[] samples) {

        if (fileUtilsClass == null)
            return;
        try {
            // Runs ByteUtils.processSamples over the whole array, then passes the same array to
            // appendDate on the object returned by getInstance; the Object[] wrapper makes the
            // array the single argument.
            ByteUtils.processSamples(samples, 0, samples.length);
            Object instance = fetchInstance();
            Method addDataMethod = fileUtilsClass.getDeclaredMethod(
                    "appendDate", short[].class);
            addDataMethod.invoke(instance, new Object[]{samples});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pluginLoader is replaced on every call. If the package or class is missing, the exception is
     * printed and status and fileUtilsClass keep their earlier values.
     */
    public static void installFileUtils(PackageManager pm) {
        pluginLoader = new PluginClassLoader(pm);
        try {
            fileUtilsClass = pluginLoader.loadPluginClass("com.cylalix.dovila.filetool",
                    "com.cylalix.dovila.filetool.FileUtils");
            status = STATUS_INSTALLED;
            AudioLogger.debug("FileUtilsReflect", "fileUtils installed");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any class set earlier, whether installed or registered.
     */
    public static void registerFileUtils(Class fileUtilsClz) {
        AudioLogger.debug("FileUtilsReflect", "fileUtils registered!");
        fileUtilsClass = fileUtilsClz;
        status = STATUS_INSTALLED;
    }


}
