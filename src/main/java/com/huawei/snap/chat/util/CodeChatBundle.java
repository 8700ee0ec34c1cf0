/*
 * Gives typed access to the config.codechat resource bundle through one shared IDE dynamic bundle;
 * get returns the message for a key, optionally formatted with the given parameters.
 */
package com.huawei.snap.chat.util;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class CodeChatBundle extends DynamicBundle {
    public static final CodeChatBundle INSTANCE = new CodeChatBundle();

    private CodeChatBundle() {
        super("config.codechat");
    }

    public static String get(@NotNull @PropertyKey(resourceBundle = "config.codechat") String key) {
        return INSTANCE.getMessage(key);
    }

    public static String get(@NotNull @PropertyKey(resourceBundle = "config.codechat") String key, Object... params) {
        return INSTANCE.getMessage(key, params);
    }
}
