/*
 * Serves general UI messages from the "messages.I18nBundle" properties bundle, in the language
 * returned by I18nUtil.getLocaleLanguage(). ChatI18nBundle reads the same bundle name but picks
 * its language another way. message() goes through the singleton's getMessage to the overridden
 * findBundle, which caches the loaded bundle behind a static soft reference and reloads it only
 * once that reference is cleared.
 */
package com.huawei.codeelf.common.i18n;

import com.huawei.codeelf.common.util.I18nUtil;
import com.intellij.DynamicBundle;
import com.intellij.reference.SoftReference;

import java.lang.ref.Reference;
import java.util.Locale;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class I18nBundle extends DynamicBundle {
    @NonNls
    private static final String BUNDLE = "messages.I18nBundle";

    public static final I18nBundle INSTANCE = new I18nBundle();

    /**
     * Kept apart from the ChatI18nBundle cache, so the two bundles can hold different locales of
     * the same properties files.
     */
    private static Reference<ResourceBundle> i18nBundle;

    private I18nBundle() {
        super(BUNDLE);
    }

    public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object... params) {
        return INSTANCE.getMessage(key, params);
    }

    @Override
    public ResourceBundle findBundle(@NotNull String pathToBundle, @NotNull ClassLoader baseLoader,
        @NotNull ResourceBundle.Control control) {
        ResourceBundle bundle = SoftReference.dereference(i18nBundle);
        if (bundle == null) {
            // The locale is read only on a cache miss. A language change is picked up only after
            // the soft reference has been cleared.
            bundle = ResourceBundle.getBundle(BUNDLE, new Locale(I18nUtil.getLocaleLanguage()),
                ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
            i18nBundle = new java.lang.ref.SoftReference<>(bundle);
        }
        return bundle;
    }
}
