package com.huawei.localcore.common.util;

import java.util.Locale;

/**
 * Language of the messages: Chinese when the set language (else the IDE's locale) is Chinese, English otherwise.
 */
public final class I18nUtil {
    /** The language the chat set for the local core; null until set (the IDE's locale counts then). */
    private static volatile Locale localCoreLanguage;

    private I18nUtil() {
    }

    /**
     * Sets the language of the local core's messages.
     *
     * @param locale the language
     */
    public static void setLocalCoreLanguage(Locale locale) {
        localCoreLanguage = locale;
    }

    /**
     * Language code of the messages.
     *
     * @return "zh" or "en"
     */
    public static String getLocaleLanguage() {
        // The default locale is read on each call, so a change to it is seen until a language is
        // set.
        Locale locale = localCoreLanguage != null ? localCoreLanguage : Locale.getDefault();
        // Only the language part counts: zh_CN, zh_TW and zh all give "zh", and every other
        // language gives "en".
        return Locale.CHINESE.getLanguage().equals(locale.getLanguage()) ? "zh" : "en";
    }
}
