/*
 * Holds the process-wide locale in an AtomicReference, starting as English; I18nService reads its
 * language code to choose between Chinese and US English.
 */
package com.huawei.toolkit.service;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 变更的国际化服务
 *
 */
public class PanguI18nService {
    /**
     * 设置本地语言环境
     * @param locale 语言环境
     */
    public static void setLocalCoreLanguage(Locale locale) {
        LANGUAGE.set(locale);
    }

    /**
     * 获取本地语言环境
     * @return 当前语言环境文本
     */
    public static String getLocaleLanguage() {
        // Returns "en" until setLocalCoreLanguage is called.
        return LANGUAGE.get().getLanguage();
    }

    private static final AtomicReference<Locale> LANGUAGE = new AtomicReference<>(Locale.ENGLISH);
}
