/*
 * Reads configuration strings from the config.utbot-bundle resource bundle through one shared
 * DynamicBundle instance, created when the class loads.
 */
package com.huawei.utcore.common.utils;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * plugin config 使用
 */
public final class UTBotConfig extends DynamicBundle {
    @NonNls
    private static final String BUNDLE = "config.utbot-bundle";
    private static final UTBotConfig INSTANCE = new UTBotConfig();

    private UTBotConfig() {
        super(BUNDLE);
    }

    @NotNull
    public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
        return INSTANCE.getMessage(key, params);
    }

    @NotNull
    public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, String defaultVal, Object @NotNull ... params) {
        // Checks for the key first, so a missing key yields defaultVal instead of the bundle's own
        // missing-key result.
        return INSTANCE.getResourceBundle().containsKey(key) ? INSTANCE.getMessage(key, params) : defaultVal;
    }

    @NotNull
    public static Supplier<String> messagePointer(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
        // Lookup and formatting happen only when the Supplier's get is called, not when the
        // pointer is created.
        return INSTANCE.getLazyMessage(key, params);
    }

}
