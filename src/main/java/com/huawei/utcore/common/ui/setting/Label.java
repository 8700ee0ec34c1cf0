package com.huawei.utcore.common.ui.setting;

import com.huawei.utcore.common.i18n.I18nBundle;
import com.intellij.ui.components.JBLabel;

/**
 * Represents the UI Label in IDE.
 */
public class Label extends JBLabel {
    /**
     * The raw message key, which ConfigUI uses to look up this row's visibility.
     */
    private final String key;

    /**
     * Constructor of Label.
     *
     * @param key The key of Label
     */
    public Label(String key) {
        // The trailing space separates the label text from the component placed beside it.
        super(I18nBundle.message(key) + " ");
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
