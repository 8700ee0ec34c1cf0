package com.huawei.utcore.common.i18n;

import com.huawei.utcore.common.utils.I18nUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * I18n
 * util
 */
public class I18nBundle {
    /**
     * get properties value
     * @param key key
     * @param params params
     * @return string
     */
    public static String message(String key, Object... params) {
        // The language is checked on every call, so a change in the language setting takes effect
        // on the next message.
        if (I18nUtil.isChineseLang()) {
            return ChineseBundle.message(key, params);
        }
        return EnglishBundle.message(key, params);
    }

    /**
     * 按顺序获取第一个非空的多语言消息，都为空时返回空字符串
     * @param keys 消息key
     * @return String
     */
    public static String messages(String... keys) {
        // Keys are tried in order, and the first non-blank text wins; a missing key yields ""
        // rather than an error, so the next key is tried. With no keys, "" is returned.
        for (String key : keys) {
            String messageWithDefault = messageWithDefault(key, "");
            if (StringUtils.isNotBlank(messageWithDefault)) {
                return messageWithDefault;
            }
        }
        return "";
    }


    /**
     * get properties value
     * @param key key
     * @param defaultValue defaultValue
     * @param params params
     * @return string
     */
    public static String messageWithDefault(String key, String defaultValue, Object... params) {
        if (I18nUtil.isChineseLang()) {
            return ChineseBundle.messageWithDefault(key, defaultValue, params);
        }
        return EnglishBundle.messageWithDefault(key, defaultValue, params);
    }
}
