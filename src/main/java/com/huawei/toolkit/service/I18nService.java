/*
 * Maps the language reported by PanguI18nService to Locale.CHINA for "zh" and to Locale.US for any
 * other language.
 */
package com.huawei.toolkit.service;

import java.util.Locale;

/**
 * 国际化
 */
public class I18nService {
    private static final String LANG_ZH = "zh";
    private static final I18nService INSTANCE = new I18nService();

    private Locale locale = LANG_ZH.equals(PanguI18nService.getLocaleLanguage()) ? Locale.CHINA : Locale.US;

    private I18nService() {

    }

    /**
     * 获取Locale
     *
     * @return Locale
     */
    public Locale getLocale() {
        // Evaluated on every call, so a change made through setLocalCoreLanguage takes effect
        // right away.
        return LANG_ZH.equals(PanguI18nService.getLocaleLanguage()) ? Locale.CHINA : Locale.US;
    }

    /**
     * 获取单例对象
     *
     * @return I18nService
     */
    public static I18nService getInstance() {
        return INSTANCE;
    }
}
