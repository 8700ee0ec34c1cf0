package com.huawei.utcore.common.utils;

import java.lang.reflect.Field;

public class ReflectionUtil {
    private ReflectionUtil() {
    }

    /**
     * Reads a static field of a class found by name, so that callers need no compile-time access to it.
     *
     * @param className fully qualified class name (nested classes with '$')
     * @param fieldName field name
     * @return the value, or null when the class or the field cannot be read
     */
    public static Object getField(String className, String fieldName) {
        try {
            // true runs the class's static initialisers, so the field holds its value before it is
            // read.
            Class<?> clazz = Class.forName(className, true, ReflectionUtil.class.getClassLoader());
            Field field = clazz.getDeclaredField(fieldName);
            // Lets private fields be read as well.
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LogUtil.error("read field " + className + "." + fieldName + " failed", e);
            return null;
        }
    }
}
