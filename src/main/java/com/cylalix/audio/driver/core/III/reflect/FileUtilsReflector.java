/*
 * Gives static access to a file tool class, which install loads from another installed package
 * through PluginLoader and register takes directly; both store it in fileUtilsClass and set state
 * to STATE_READY. Every other method finds its target by name through reflection, does nothing
 * when no class is held, and prints any reflection failure instead of throwing it. appendData
 * calls its method on the object that the class's getInstance returns, while createInstance,
 * saveData and setIp pass the class object itself as the receiver.
 */
package com.cylalix.audio.driver.core.III.reflect;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.III.util.ByteUtil;
import com.cylalix.audio.driver.core.III.util.Log2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileUtilsReflector {
    public static final int STATE_READY = 1;
    public static final int STATE_UNAVAILABLE = -1;
    /**
     * Null until install succeeds or register runs. Each reflective call tests it first, except
     * getInstance, which is reached only through appendData after that test.
     */
    public static Class fileUtilsClass;
    private static PluginLoader loader;
    /**
     * Starts at STATE_UNAVAILABLE and becomes STATE_READY through install or register; nothing
     * here sets it back.
     */
    public static int state = -1;

    private static synchronized Object getInstance() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method m;
        m = fileUtilsClass.getDeclaredMethod("getInstance", new Class[0]);
        return m.invoke(fileUtilsClass, new Object[0]);
    }

    /**
     * Returns null when no class is held or the reflective call fails, so callers must handle a
     * null result.
     */
    public static synchronized Object createInstance(int command, int count) {
        Object instance;
        instance = null;
        if (fileUtilsClass != null) {
            try {
                Method m = fileUtilsClass.getDeclaredMethod("createInstance", Integer.TYPE, Integer.TYPE);
                instance = m.invoke(fileUtilsClass, Integer.valueOf(command), Integer.valueOf(count));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    public static void saveData(int command, String data) {
        if (fileUtilsClass == null) {
            return;
        }
        try {
            // getDeclaredMethod matches only the exact name saveDate with an (int, String)
            // parameter list, so the target class must declare exactly that.
            Method m = fileUtilsClass.getDeclaredMethod("saveDate", Integer.TYPE, String.class);
            m.invoke(fileUtilsClass, Integer.valueOf(command), data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void install(PackageManager pm) {
        loader = new PluginLoader(pm);
        try {
            // A failed lookup leaves fileUtilsClass and state as they were, so a class set earlier
            // by register stays in use.
            fileUtilsClass = loader.loadClass("com.cylalix.dovila.filetool", "com.cylalix.dovila.filetool.FileUtils");
            state = 1;
            Log2.info("FileUtilsReflect", "fileUtils installed");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e2) {
            e2.printStackTrace();
        }
    }

    public static void register(Class cls) {
        Log2.info("FileUtilsReflect", "fileUtils registered!");
        fileUtilsClass = cls;
        state = 1;
    }

    public static void setIp(String data) {
        if (fileUtilsClass == null) {
            Log2.error("FileUtilsReflect", "fileUtilsClass is null!");
            return;
        }
        try {
            Method m = fileUtilsClass.getDeclaredMethod("setIp", String.class);
            m.invoke(fileUtilsClass, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void appendData(short[] data) {
        if (fileUtilsClass == null) {
            return;
        }
        try {
            // The whole array goes through ByteUtil.convertSamples before it is handed to
            // appendDate.
            ByteUtil.convertSamples(data, 0, data.length);
            Object instance = getInstance();
            Method m = fileUtilsClass.getDeclaredMethod("appendDate", short[].class);
            m.invoke(instance, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
