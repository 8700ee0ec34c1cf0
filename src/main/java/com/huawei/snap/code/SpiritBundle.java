package com.huawei.snap.code;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * 国际化工具
 *
 */
public final class SpiritBundle extends DynamicBundle {
    /**
     * INSTANCE
     */
    public static final SpiritBundle INSTANCE = new SpiritBundle();

    private SpiritBundle() {
        // This base name must match the resourceBundle named in the @PropertyKey annotations
        // below, so key checks and lookups use the same file.
        super("i18n.codespirit");
    }

    /**
     * 获取信息
     *
     * @param key key
     * @return 信息
     */
    public static String get(@NotNull @PropertyKey(resourceBundle = "i18n.codespirit") String key) {
        return INSTANCE.getMessage(key);
    }

    /**
     * 获取信息
     *
     * @param key key
     * @param params params
     * @return 信息
     */
    public static String get(@NotNull @PropertyKey(resourceBundle = "i18n.codespirit") String key, Object... params) {
        // The params fill the placeholders of the message pattern in order.
        return INSTANCE.getMessage(key, params);
    }
}
