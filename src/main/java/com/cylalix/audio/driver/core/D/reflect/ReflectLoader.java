package com.cylalix.audio.driver.core.D.reflect;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.PathClassLoader;

/**
 * Loads a class from another installed package, such as the file tool plug-in, through a class
 * loader over that package's APK.
 */
class ReflectLoader {
    private final PackageManager packageManager;

    ReflectLoader(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    Class loadClass(String packageName, String className)
            throws PackageManager.NameNotFoundException, ClassNotFoundException {
        // Throws NameNotFoundException when no package of that name is installed.
        ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
        // The new loader's parent is this class's loader, so classes both can see resolve to the
        // parent's copy.
        return new PathClassLoader(info.sourceDir, ReflectLoader.class.getClassLoader()).loadClass(className);
    }
}
