package com.huawei.extension.i18;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of the extension mode.
 */
public class I18nBundle extends DynamicBundle {
    @NonNls
    private static final String BUNDLE = "messages.PromptMasterBundle";

    private static final I18nBundle INSTANCE = new I18nBundle();

    private I18nBundle() {
        super(BUNDLE);
    }

    /**
     * Message of a key.
     *
     * @param key key
     * @param params parameters
     * @return message
     */
    public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object... params) {
        // The params fill the message's {0}, {1}, ... placeholders in order.
        return INSTANCE.getMessage(key, params);
    }
}
