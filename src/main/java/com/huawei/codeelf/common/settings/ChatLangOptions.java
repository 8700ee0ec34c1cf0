/*
 * Lists chat answer languages, each with a display label and a locale code, and resolves a code
 * back to an option through a table built once in the static block. Unknown codes fall back to
 * ENGLISH, AUTO shows a translated label, and the dialog offers only AUTO, CHINESE and ENGLISH.
 */
package com.huawei.codeelf.common.settings;

import com.huawei.codeelf.common.i18n.I18nBundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 支持的所有语言
 */
public enum ChatLangOptions {
    AUTO("AUTO", "auto"),
    CHINESE("\u4e2d\u6587", "Chinese"),
    ENGLISH("English", "English"),
    SPANISH("espa\u00f1ol", "es"),
    PORTUGUESE("portugu\u00eas", "pt-br"),
    RUSSIAN("\u0440\u0443\u0441\u0441\u043a\u0438\u0439", "ru"),
    JAPANESE("\u65e5\u672c\u8a9e", "ja"),
    TURKISH("T\u00fcrk\u00e7e", "tr"),
    KOREAN("\ud55c\uad6d\uc5b4", "ko"),
    FRENCH("fran\u00e7ais", "fr"),
    GERMAN("Deutsch", "de");

    private final String value;
    private final String locale;
    private static final Map<String, ChatLangOptions> localeMap;

    static {
        // 按locale建立查找表
        localeMap = new HashMap<>();
        // Every locale code is distinct, so no entry overwrites another; CHINESE and ENGLISH use
        // full names rather than short codes.
        for (ChatLangOptions option : values()) {
            localeMap.put(option.locale, option);
        }
    }

    ChatLangOptions(final String value, final String locale) {
        this.value = value;
        this.locale = locale;
    }

    public static ChatLangOptions fromLocale(String locale) {
        // For example "fr" gives FRENCH, while "zh" or null gives ENGLISH.
        return localeMap.getOrDefault(locale, ENGLISH);
    }

    @Override
    public String toString() {
        if (this == AUTO) {
            return I18nBundle.message("lang.auto.radio.text");
        }
        return this.value;
    }

    // 获取对话框中枚举
    public static ChatLangOptions[] getChatLangOptions() {
        return new ChatLangOptions[]{AUTO, CHINESE, ENGLISH};
    }

    public String getLocale() {
        return locale;
    }
}
