/*
 * Forwards calls by method name to a file-tool class reached through reflection. The class comes
 * either from install, which loads it from another installed package through ReflectLoader, or
 * from register, which takes a Class directly, and either one sets status to MODE_ACTIVE. Every
 * forwarding method does nothing (or returns null) while fileUtilsClass is unset, and prints and
 * swallows any exception. createInstance, saveData and setServerIp pass the class object as the
 * receiver, which reflection ignores only for static targets, while appendData first obtains an
 * object from getInstance and calls on it.
 */
package com.cylalix.audio.driver.core.D.reflect;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.decoder.util.BufferUtil;
import com.cylalix.audio.driver.core.decoder.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileUtilsReflector {
    public static final int MODE_NONE = -1;
    public static final int MODE_ACTIVE = 1;
    public static Class fileUtilsClass;
    /**
     * Starts at MODE_NONE; install (on success) and register set it to MODE_ACTIVE, and nothing in
     * this class resets it.
     */
    public static int status = MODE_NONE;
    private static ReflectLoader installer;

    /**
     * The getInstance lookup is repeated on every call rather than cached; appendData uses the
     * returned object as its call receiver.
     */
    private static synchronized Object fetchInstance() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method m = fileUtilsClass.getDeclaredMethod("getInstance");
        return m.invoke(fileUtilsClass);
    }

    public static synchronized Object createInstance(int rawSize, int bufferSize) {
        if (fileUtilsClass == null)
            return null;
        try {
            Method m = fileUtilsClass.getDeclaredMethod("createInstance", new Class[]{int.class, int.class});
            return m.invoke(fileUtilsClass, rawSize, bufferSize);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveData(int index, String content) {
        if (fileUtilsClass == null)
            return;
        try {
            // The target name is "saveDate" as written; a missing method surfaces as an exception
            // that is printed and ignored.
            Method m = fileUtilsClass.getDeclaredMethod("saveDate", new Class[]{int.class, String.class});
            m.invoke(fileUtilsClass, index, content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void install(PackageManager pkm) {
        installer = new ReflectLoader(pkm);
        try {
            // On NameNotFoundException or ClassNotFoundException, fileUtilsClass keeps its
            // previous value and status is not changed.
            fileUtilsClass = installer.loadClass("com.cylalix.dovila.filetool",
                    "com.cylalix.dovila.filetool.FileUtils");
            status = MODE_ACTIVE;
            Logger.info("FileUtilsReflect", "fileUtils installed");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites any class loaded by install, so whichever of the two runs last decides which
     * class receives the calls.
     */
    public static void register(Class clazz) {
        Logger.info("FileUtilsReflect", "fileUtils registered!");
        fileUtilsClass = clazz;
        status = MODE_ACTIVE;
    }

    public static void setServerIp(String ip) {
        if (fileUtilsClass == null) {
            Logger.warn("FileUtilsReflect", "fileUtilsClass is null!");
            return;
        }
        try {
            Method m = fileUtilsClass.getDeclaredMethod("setIp", String.class);
            m.invoke(fileUtilsClass, ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void appendData(short[] buffer) {
        if (fileUtilsClass == null)
            return;
        try {
            // The whole buffer goes through BufferUtil.clamp before it is handed over.
            BufferUtil.clamp(buffer, 0, buffer.length);
            // Unlike the other forwarders, "appendDate" is called on an object, so getInstance
            // must succeed first or nothing is appended.
            Object fileUtilsInstance = fetchInstance();
            Method m = fileUtilsClass.getDeclaredMethod("appendDate", short[].class);
            m.invoke(fileUtilsInstance, buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
