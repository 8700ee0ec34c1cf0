/*
 * Looks up text in the CommonBundle resource bundle through one shared instance, returning null
 * when the key is missing.
 */
package com.huawei.codeelf.common;

import com.intellij.AbstractBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Props定义类
 *
 */
public final class CommonBundle extends AbstractBundle {
    public static final String PATH_TO_BUNDLE = "CommonBundle";

    private static final AbstractBundle OUR_INSTANCE = new CommonBundle();

    protected CommonBundle() {
        super(PATH_TO_BUNDLE);
    }

    public static String message(@NotNull @PropertyKey(resourceBundle = PATH_TO_BUNDLE) String key, @NotNull Object... params) {
        // The key is checked first, so an absent key gives null and never reaches getMessage.
        return OUR_INSTANCE.getResourceBundle().containsKey(key) ? OUR_INSTANCE.getMessage(key, params) : null;
    }
}
