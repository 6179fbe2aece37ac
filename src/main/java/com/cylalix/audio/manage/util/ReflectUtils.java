package com.cylalix.audio.manage.util;

import java.lang.reflect.Method;

public class ReflectUtils {
    /**
     * Calls the method declared with these parameter types; a Class as target means a static
     * method of that class. Non-public methods are made accessible.
     */
    public static Object callMethod(String methodName, Object target, Object[] args, Class[] types)
            throws Exception {
        boolean isStatic = target instanceof Class;
        Class<?> cls = isStatic ? (Class<?>) target : target.getClass();
        // Only methods declared in that class itself are found, not inherited ones, and the
        // parameter types must match exactly.
        Method method = cls.getDeclaredMethod(methodName, types);
        method.setAccessible(true);
        // Exceptions thrown by the method arrive wrapped in InvocationTargetException.
        return method.invoke(isStatic ? null : target, args);
    }
}
