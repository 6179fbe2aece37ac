/*
 * Bridges to a file-tool class that is either loaded from an installed plugin package or
 * registered directly, and reaches it only through reflection. installFileUtils or
 * registerFileUtils must run first to set the shared fileUtilsClass and state. Every other public
 * call checks fileUtilsClass and returns quietly, or returns null, while it is unset.
 * createInstance, saveDate and setIp are invoked as static methods on the class, while appendDate
 * is invoked on the object that getInstance returns. Reflection failures are caught and printed
 * rather than passed to callers.
 */
package com.cylalix.audio.driver.core.IV.reflect;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.IV.util.ByteUtils;
import com.cylalix.audio.driver.core.IV.util.Logger;

import java.lang.reflect.InvocationTargetException;

public class FileUtilsReflector
{
  public static final int STATE_UNSET = -1;
  public static final int STATE_READY = 1;
  public static Class fileUtilsClass = null;
  public static int state = -1;
  private static PluginClassLoader loader;

  /**
   * Does no null check of its own; its only caller, appendAudio, has already confirmed that
   * fileUtilsClass is set.
   */
  private static synchronized Object getUtilsInstance()
    throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
  {
    return fileUtilsClass.getDeclaredMethod("getInstance", new Class[0]).invoke(fileUtilsClass, new Object[0]);
  }

  /**
   * Returns null both when no class is installed and when the reflective call fails, so callers
   * must handle null.
   */
  public static synchronized Object createFileUtils(int audioFormat, int samplePerSecond)
  {
    if (fileUtilsClass == null) {
      return null;
    }
    try {
      return fileUtilsClass.getDeclaredMethod("createInstance", new Class[] { Integer.TYPE, Integer.TYPE }).invoke(fileUtilsClass, new Object[] { Integer.valueOf(audioFormat), Integer.valueOf(samplePerSecond) });
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static void saveData(int way, String path)
  {
    if (fileUtilsClass == null)
      return;
    try
    {
      fileUtilsClass.getDeclaredMethod("saveDate", new Class[] { Integer.TYPE, String.class }).invoke(fileUtilsClass, new Object[] { Integer.valueOf(way), path });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void installFileUtils(PackageManager pm)
  {
    // Each call builds a new loader. If the package or class is not found, fileUtilsClass and
    // state keep their previous values.
    loader = new PluginClassLoader(pm);
    try {
      fileUtilsClass = loader.loadPluginClass("com.cylalix.dovila.filetool", "com.cylalix.dovila.filetool.FileUtils");
      state = 1;
      Logger.debug("FileUtilsReflect", "fileUtils installed");
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }

  public static void registerFileUtils(Class cls)
  {
    Logger.debug("FileUtilsReflect", "fileUtils registered!");
    fileUtilsClass = cls;
    state = 1;
  }

  public static void setIpAddress(String ip)
  {
    if (fileUtilsClass == null) {
      Logger.error("FileUtilsReflect", "fileUtilsClass is null!");
      return;
    }
    try {
      fileUtilsClass.getDeclaredMethod("setIp", new Class[] { String.class }).invoke(fileUtilsClass, new Object[] { ip });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void appendAudio(short[] audio)
  {
    if (fileUtilsClass == null)
      return;
    try
    {
      // prepareSamples is applied to the whole array before that same array reference is passed to
      // appendDate.
      ByteUtils.prepareSamples(audio, 0, audio.length);
      Object fileUtilsInstance = getUtilsInstance();
      fileUtilsClass.getDeclaredMethod("appendDate", new Class[] { short[].class }).invoke(fileUtilsInstance, new Object[] { audio });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
