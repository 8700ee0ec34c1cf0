/*
 * Gives one shared DynamicBundle over messages.ToolkitBundle; callers take it from getInstance and
 * call message with a key and its format arguments.
 */
package com.huawei.toolkit.i18n;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * i18n国际化对接工具
 *
 */
public class ToolkitBundle extends DynamicBundle {
    private static final String BUNDLE_NAME = "messages.ToolkitBundle";
    private static final ToolkitBundle INSTANCE = new ToolkitBundle();

    private ToolkitBundle() {
        super(BUNDLE_NAME);
    }

    public static ToolkitBundle getInstance() {
        return INSTANCE;
    }

    /**
     * 获取国际化i18n文字
     *
     * @param key 资源文件key
     * @param params 国际化参数
     * @return 资源文件对应文字
     */
    public String message(@NotNull @PropertyKey(resourceBundle = BUNDLE_NAME) String key,
        @NotNull Object... params) {
        // Delegates to DynamicBundle, which resolves the key and fills the params into the text.
        return getMessage(key, params);
    }
}
