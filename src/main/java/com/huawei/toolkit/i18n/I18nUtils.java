/*
 * Looks up a key in the messages.SwingText bundle for I18nService's current locale; a missing key
 * throws MissingResourceException.
 */
package com.huawei.toolkit.i18n;

import com.huawei.toolkit.service.I18nService;

import java.util.ResourceBundle;

/**
 * i18n国际化工具类
 *
 */
public class I18nUtils {
    public static String getInternationalMsg(String message) {
        return ResourceBundle
            .getBundle("messages.SwingText", I18nService.getInstance().getLocale())
            .getString(message);
    }
}
