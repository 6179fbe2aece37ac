/*
 * Saves Java-serialized objects as files named by the caller in audioConfigs under the app's
 * private files directory, and loads them back. isCheckedDir creates that directory when it is
 * missing. cacheConfig does not create it, so a write made before the directory exists fails and
 * returns false. Every exception is logged and becomes false or null, so callers never see one.
 */
package com.cylalix.audio.manage.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps serialized config lists in the app's private files, under audioConfigs/.
 */
public class ConfigUtils {
    private static final String TAG = "ConfigUtils";
    private static final String DIR = "audioConfigs";

    private static File dir(Context context) {
        return new File(context.getFilesDir(), DIR);
    }

    public static boolean isCheckedDir(Context context) {
        File dir = dir(context);
        // mkdirs runs only when no directory is there; a plain file of that name, a failed mkdirs
        // or a read-only directory all give false.
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    public static boolean cacheConfig(Context context, Object config, String name) {
        // FileOutputStream replaces any earlier file of this name, and try-with-resources closes
        // the stream even when writeObject throws.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir(context), name)))) {
            out.writeObject(config);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "cache " + name + " failed", e);
            return false;
        }
    }

    /**
     * null when nothing is cached under that name or it cannot be read.
     */
    public static Object readConfig(Context context, String name) {
        File file = new File(dir(context), name);
        // A missing name, or a directory of that name, gives null without a log entry.
        if (!file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // The stored object comes back as it was written, and callers cast it. An unreadable
            // file or an unknown class lands in the catch.
            return in.readObject();
        } catch (Exception e) {
            Log.e(TAG, "read " + name + " failed", e);
            return null;
        }
    }
}
