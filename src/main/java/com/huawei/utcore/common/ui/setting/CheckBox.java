/*
 * Check box labelled with the I18nBundle message for its key, which it keeps and returns from
 * getKey.
 */
package com.huawei.utcore.common.ui.setting;

import com.huawei.utcore.common.i18n.I18nBundle;
import com.intellij.ui.components.JBCheckBox;

public class CheckBox extends JBCheckBox {
    private final String key;

    public CheckBox(String key) {
        super(I18nBundle.message(key));
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
