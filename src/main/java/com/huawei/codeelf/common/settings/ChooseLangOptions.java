/*
 * Offers three language choices whose toString is the shown label; the Auto label is read from the
 * message bundle once, when the enum initializes.
 */
package com.huawei.codeelf.common.settings;

import com.huawei.codeelf.common.i18n.I18nBundle;

/**
 * Description: 支持的所有语言
 */
public enum ChooseLangOptions {
    Auto(I18nBundle.message("lang.auto.radio.text")),
    Chinese("\u4e2d\u6587"),
    English("English");

    public String value;

    ChooseLangOptions(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
