package com.huawei.localcore.common.util;

import java.util.Locale;

/**
 * Language of the messages: Chinese when the IDE runs in a Chinese locale, English otherwise.
 */
public final class I18nUtil {
    private I18nUtil() {
    }

    /**
     * Language code of the messages.
     *
     * @return "zh" or "en"
     */
    public static String getLocaleLanguage() {
        return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage()) ? "zh" : "en";
    }
}
