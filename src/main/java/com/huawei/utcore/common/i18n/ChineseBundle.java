/*
 * Serves messages from the I18nBundle properties pinned to the zh locale, whatever locale the IDE
 * runs in. One private instance backs the static lookups, and findBundle hands back the bundle
 * that is loaded once when the class initializes.
 */
package com.huawei.utcore.common.i18n;

import com.intellij.DynamicBundle;

import java.util.Locale;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * I18n
 * chinese bundle
 */
public class ChineseBundle extends DynamicBundle {
    @NonNls
    private static final String BUNDLE = "messages.I18nBundle";

    private static final ChineseBundle INSTANCE = new ChineseBundle();
    /**
     * Loaded with the properties-only control, so only .properties files are searched, with zh as
     * the requested locale.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE, new Locale("zh"),
            ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));

    private ChineseBundle() {
        super(BUNDLE);
    }

    /**
     * get properties value
     * @param key key
     * @param params params
     * @return string
     */
    public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object... params) {
        return INSTANCE.getMessage(key, params);
    }

    /**
     * get properties value
     * @param key key
     * @param defaultValue defaultValue
     * @param params params
     * @return string
     */
    public static String messageWithDefault(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key,
                                            String defaultValue, Object... params) {
        // Checks the key first, so a missing key yields defaultValue instead of going through
        // getMessage.
        return INSTANCE.getResourceBundle().containsKey(key) ? INSTANCE.getMessage(key, params) : defaultValue;
    }

    public ResourceBundle findBundle(@NotNull String pathToBundle,
                                     @NotNull ClassLoader baseLoader, @NotNull ResourceBundle.Control control) {
        // Ignores all three arguments; any lookup routed here gets the preloaded zh bundle.
        return RESOURCE_BUNDLE;
    }
}
