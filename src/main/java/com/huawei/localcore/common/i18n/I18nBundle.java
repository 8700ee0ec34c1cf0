/*
 * Loads localized UI messages from the properties bundle named by BUNDLE, and the static message
 * helper hands each request to the shared INSTANCE. findBundle ignores the path, class loader and
 * control it is passed. It loads BUNDLE for the language reported by I18nUtil.getLocaleLanguage(),
 * always in properties format, and caches the result in a soft reference.
 */
package com.huawei.localcore.common.i18n;

import com.huawei.localcore.common.util.I18nUtil;
import com.intellij.DynamicBundle;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.Locale;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * The type I18n bundle.
 */
public class I18nBundle extends DynamicBundle {
    @NonNls
    private static final String BUNDLE = "messages.I18nBundle";

    /**
     * The constant INSTANCE.
     */
    public static final I18nBundle INSTANCE = new I18nBundle();

    /**
     * Static, so one cached bundle serves every lookup; when it is null or cleared by the garbage
     * collector, findBundle loads the bundle again.
     */
    private static Reference<ResourceBundle> i18nBundle;

    private I18nBundle() {
        super(BUNDLE);
    }

    /**
     * Message
     *
     * @param key    the key
     * @param params the params
     * @return the string
     */
    public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object... params) {
        return INSTANCE.getMessage(key, params);
    }

    @Override
    public ResourceBundle findBundle(
        @NotNull String pathToBundle, @NotNull ClassLoader baseLoader, @NotNull ResourceBundle.Control control) {
        ResourceBundle bundle = SoftReference.dereference(i18nBundle);
        if (bundle == null) {
            // Only a language code is given, so no country or variant bundle is chosen.
            Locale locale = new Locale(I18nUtil.getLocaleLanguage());
            bundle = ResourceBundle.getBundle(
                BUNDLE, locale, ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
            // The language is read only when a fresh load happens, so a changed language takes
            // effect only after this reference is cleared.
            i18nBundle = new java.lang.ref.SoftReference<>(bundle);
        }
        return bundle;
    }
}
