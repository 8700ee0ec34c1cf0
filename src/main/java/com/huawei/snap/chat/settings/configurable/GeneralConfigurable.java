/*
 * Supplies the general settings page, titled from the localized bundle and identified as
 * CodeElf.Plugin. A new GeneralSettingPanel is created on every createComponent call and released
 * in disposeUIResources. isModified, apply and reset forward to the panel only while it exists.
 */
package com.huawei.snap.chat.settings.configurable;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.chat.settings.panel.GeneralSettingPanel;
import com.intellij.openapi.options.SearchableConfigurable;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * CodeElf System Settings Page
 *
 */
public class GeneralConfigurable implements SearchableConfigurable {
    private static final String ID = "CodeElf.Plugin";
    private GeneralSettingPanel generalSettingPanel;

    @Nls(capitalization = Nls.Capitalization.Title)
    @Override
    public String getDisplayName() {
        return I18nBundle.message("plugin.setting.display.name");
    }

    @NotNull
    @Override
    public String getId() {
        return ID;
    }

    @Nullable
    @Override
    public String getHelpTopic() {
        return null;
    }

    @Nullable
    @Override
    public JComponent createComponent() {
        generalSettingPanel = new GeneralSettingPanel();
        return generalSettingPanel.getRootPanel();
    }

    @Override
    public boolean isModified() {
        // Reports no change when no panel is present, which is the case before createComponent and
        // after disposeUIResources.
        if (generalSettingPanel != null) {
            return generalSettingPanel.isModified();
        }
        return false;
    }

    @Override
    public void apply() {
        if (generalSettingPanel != null) {
            generalSettingPanel.apply();
        }
    }

    @Override
    public void reset() {
        if (generalSettingPanel != null) {
            generalSettingPanel.reset();
        }
    }

    @Override
    public void disposeUIResources() {
        // Drops the only reference this class holds to the panel; a later createComponent creates
        // a new one.
        generalSettingPanel = null;
    }
}
