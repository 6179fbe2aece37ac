/*
 * Forwards calls to an external FileUtils class through reflection. That class is obtained either
 * by loadFileUtils, which loads it from another installed package through PluginLoader, or by
 * registerFileUtils, which is handed it directly. Each other public method does nothing if no
 * class is held. createFileUtilsInstance, saveData and setFileUtilsIp call methods with the Class
 * itself as the receiver, while appendData first runs the samples through BufferUtils and then
 * calls appendDate on the object returned by the class's getInstance.
 */
package com.cylalix.audio.driver.core.VI.reflect;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.VI.util.BufferUtils;
import com.cylalix.audio.driver.core.VI.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileUtilsBridge {
    public static final int STATUS_UNAVAILABLE = -1;
    public static final int STATUS_AVAILABLE = 1;

    private static PluginLoader loader;
    public static Class fileUtilsClass;
    /**
     * Starts unavailable and is set to 1, the same value as STATUS_AVAILABLE, by loadFileUtils or
     * registerFileUtils; nothing here sets it back.
     */
    public static int status = STATUS_UNAVAILABLE;

    /**
     * Expects fileUtilsClass to be non-null, which every caller checks first; it invokes a
     * no-argument getInstance with the class as receiver.
     */
    private static synchronized Object getUtilsInstance() throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
       return fileUtilsClass.getDeclaredMethod("getInstance").invoke(fileUtilsClass);
    }
    /**
     * Returns null when no class is held or when any reflective step fails, including an exception
     * thrown inside createInstance itself, which arrives wrapped in InvocationTargetException.
     */
    public static synchronized Object createFileUtilsInstance(int baudrate,int signalType){
        if(fileUtilsClass == null){
            return null;
        }
        try {
            //get创建方法
            Method createMethod = fileUtilsClass.getDeclaredMethod("createInstance",int.class,int.class);
            //调用创建方法
            Object resObj = createMethod.invoke(fileUtilsClass,baudrate,signalType);
            return resObj;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public static void saveData(int type,String data){
        if(fileUtilsClass == null){
            return;
        }
        try {
            // The method is looked up again on every call, and failures are only printed, so the
            // caller gets no signal.
            Method saveDataMethod = fileUtilsClass.getDeclaredMethod("saveDate",int.class,String.class);
            saveDataMethod.invoke(fileUtilsClass,type,data);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * A new loader is made on each call; if the package or class is not found, fileUtilsClass and
     * status keep their previous values.
     */
    public static void loadFileUtils(PackageManager pm) {
        loader = new PluginLoader(pm);
        try {
            fileUtilsClass = loader.loadClass("com.cylalix.dovila.filetool", "com.cylalix.dovila.filetool.FileUtils");
            status = 1;
            Logger.debug("FileUtilsReflect", "fileUtils installed");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * Skips the package lookup entirely and marks the bridge available at once.
     */
    public static void registerFileUtils(Class cls){
        Logger.debug("FileUtilsReflect","fileUtils registered!");
        fileUtilsClass = cls;
        status = STATUS_AVAILABLE;
    }
    public static void setFileUtilsIp(String ip){
        if(fileUtilsClass == null){
            Logger.error("FileUtilsReflect","fileUtilsClass is null!");
            return;
        }
        try {
            Method setIp = fileUtilsClass.getDeclaredMethod("setIp",String.class);
            setIp.invoke(fileUtilsClass,ip);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public static void appendData(short[] data) {
        if(fileUtilsClass == null){
            return;
        }
        try {
            // Runs over the whole array before that same array object is passed on as the single
            // argument of appendDate.
            BufferUtils.processSamples(data, 0, data.length);
            Object utilsObj = getUtilsInstance();
            Method appendDataMethodObj = fileUtilsClass.getDeclaredMethod("appendDate",short[].class);
            appendDataMethodObj.invoke(utilsObj,new Object[]{data});
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
