/*
 * Settings page that wraps a SettingsPanel, created in createComponent, and delegates change
 * detection, apply and reset to it.
 */
package com.huawei.snap.code.ui.settings;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.util.NlsContexts;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

/**
 * 代码生成配置页面
 */
public class CodeGenConfigurable implements Configurable {
    private SettingsPanel settingsPanel;

    @Override
    public @NlsContexts.ConfigurableName String getDisplayName() {
        return I18nBundle.message("code.generation.configurable.display.name");
    }

    @Override
    public @Nullable JComponent createComponent() {
        // Every later method dereferences this field, so createComponent must run before
        // isModified, apply or reset.
        settingsPanel = new SettingsPanel();
        return settingsPanel.getRootPanel();
    }

    @Override
    public boolean isModified() {
        return settingsPanel.isModified();
    }

    @Override
    public void apply() {
        settingsPanel.apply();
    }

    @Override
    public void reset() {
        // The panel is reverted only when it has pending edits; otherwise reset does nothing.
        if (settingsPanel.isModified()) {
            settingsPanel.reset();
        }
    }
}
