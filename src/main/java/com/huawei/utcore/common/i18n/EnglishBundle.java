/*
 * Works like the Chinese bundle but with the en locale: messages come from the English I18nBundle
 * properties whatever the IDE locale. The static methods share one private instance, and
 * findBundle returns the bundle that is read once when the class initializes.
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
 * english bundle
 */
public class EnglishBundle extends DynamicBundle {
    @NonNls
    private static final String BUNDLE = "messages.I18nBundle";

    private static final EnglishBundle INSTANCE = new EnglishBundle();
    /**
     * Uses the properties-only control, so class-based bundles are not searched; en is the
     * requested locale.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE, new Locale("en"),
            ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));

    private EnglishBundle() {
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
        // A key absent from the bundle returns defaultValue; for example, an unknown key with
        // default "" gives "".
        return INSTANCE.getResourceBundle().containsKey(key) ? INSTANCE.getMessage(key, params) : defaultValue;
    }

    public ResourceBundle findBundle(@NotNull String pathToBundle,
                                     @NotNull ClassLoader baseLoader, @NotNull ResourceBundle.Control control) {
        // The arguments are unused; every call receives the same preloaded en bundle.
        return RESOURCE_BUNDLE;
    }
}
