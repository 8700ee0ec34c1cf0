/*
 * Settings page that builds a SettingsPanel when the IDE requests its component, then passes
 * modification checks, apply and reset to that panel. createComponent must run first, because the
 * other methods use the field it sets.
 */
package com.huawei.snap.code.ui.settings;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.util.NlsContexts;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public class BigModelConfigurable implements Configurable {

    private SettingsPanel settingsPanel;

    @Override
    public @NlsContexts.ConfigurableName String getDisplayName() {
        return I18nBundle.message("code.generation.configurable.display.name");
    }

    @Override
    public @Nullable JComponent createComponent() {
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
        // Reset runs only when the panel reports changes, so an unmodified panel is left
        // untouched.
        if (settingsPanel.isModified()) {
            settingsPanel.reset();
        }
    }
}
