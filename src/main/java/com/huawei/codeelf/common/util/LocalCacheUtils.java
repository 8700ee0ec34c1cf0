package com.huawei.codeelf.common.util;

import com.intellij.ide.util.PropertiesComponent;

import java.lang.reflect.InvocationTargetException;

/**
 * String settings of the plug-in kept in the IDE's application-level key-value store (PropertiesComponent).
 */
public final class LocalCacheUtils {
    private LocalCacheUtils() {
    }

    public static String getSettingProperty(String key) {
        // Null when the key was never set or has been removed.
        return PropertiesComponent.getInstance().getValue(key);
    }

    /**
     * Stores the value under the key; null removes it. The IDE's store takes strings through setValue(String,
     * String), which the platform core this build compiles against does not declare, so it is called on the store
     * found at run time.
     */
    public static void setSettingProperty(String key, String value) {
        PropertiesComponent properties = PropertiesComponent.getInstance();
        try {
            // The method is looked up on the run-time class, so the call binds to whatever
            // setValue(String, String) the store really has.
            properties.getClass().getMethod("setValue", String.class, String.class).invoke(properties, key, value);
        } catch (InvocationTargetException e) {
            // An exception thrown inside setValue is unwrapped, so the cause is the store's own
            // error.
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            // Without such a method the value can't be stored, so this fails rather than dropping
            // the value quietly.
            throw new IllegalStateException("the IDE's key-value store takes no strings", e);
        }
    }
}
