/*
 * Serves localized chat messages from the "messages.I18nBundle" properties bundle, using the
 * language returned by I18nUtil.getChatLanguage(). The static message() call goes through the
 * singleton's inherited getMessage, and the platform asks the overridden findBundle for the
 * bundle. That bundle is cached behind a static soft reference, so it is loaded again only after
 * the garbage collector clears it.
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

public class ChatI18nBundle extends DynamicBundle {
    @NonNls
    private static final String BUNDLE = "messages.I18nBundle";

    public static final ChatI18nBundle INSTANCE = new ChatI18nBundle();

    /**
     * Cache for the loaded bundle, kept apart from the one in I18nBundle. While it is held, a
     * change of chat language has no effect.
     */
    private static Reference<ResourceBundle> i18nBundle;

    private ChatI18nBundle() {
        super(BUNDLE);
    }

    public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object... params) {
        return INSTANCE.getMessage(key, params);
    }

    @Override
    public ResourceBundle findBundle(@NotNull String pathToBundle, @NotNull ClassLoader baseLoader,
        @NotNull ResourceBundle.Control control) {
        // The given path, loader and control are not used: the bundle name, chat-language locale
        // and properties-only control are fixed here.
        ResourceBundle bundle = SoftReference.dereference(i18nBundle);
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(BUNDLE, new Locale(I18nUtil.getChatLanguage()),
                ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
            i18nBundle = new java.lang.ref.SoftReference<>(bundle);
        }
        return bundle;
    }
}
