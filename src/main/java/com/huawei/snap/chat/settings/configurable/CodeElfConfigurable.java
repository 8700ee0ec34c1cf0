/*
 * Provides the top-level settings page under the plugin's name. It is backed by a panel that
 * exists only between createComponent and disposeUIResources. The platform calls createComponent
 * to build the panel, and isModified, apply and reset then pass their work to it. Each of those
 * checks for a missing panel, so before creation or after disposal they do nothing and isModified
 * reports false.
 */
package com.huawei.snap.chat.settings.configurable;

import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.settings.panel.CodeElfSettingPanel;
import com.intellij.openapi.options.SearchableConfigurable;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * CodeElf设置页面
 */
public class CodeElfConfigurable implements SearchableConfigurable {
    private static final String ID = "CodeElf";
    private CodeElfSettingPanel codeElfSettingPanel;

    @NotNull
    @Override
    public String getId() {
        return ID;
    }

    @Nls(capitalization = Nls.Capitalization.Title)
    @Override
    public String getDisplayName() {
        return PluginInfoUtils.getPluginName();
    }

    @Nullable
    @Override
    public String getHelpTopic() {
        return null;
    }

    @Nullable
    @Override
    public JComponent createComponent() {
        codeElfSettingPanel = new CodeElfSettingPanel();
        return codeElfSettingPanel.getRootPanel();
    }

    @Override
    public boolean isModified() {
        if (codeElfSettingPanel != null) {
            return codeElfSettingPanel.isModified();
        }
        return false;
    }

    @Override
    public void apply() {
        if (codeElfSettingPanel != null) {
            codeElfSettingPanel.apply();
        }
    }

    @Override
    public void reset() {
        if (codeElfSettingPanel != null) {
            codeElfSettingPanel.reset();
        }
    }

    @Override
    public void disposeUIResources() {
        // Dropping the reference means the next createComponent call builds a fresh panel.
        codeElfSettingPanel = null;
    }
}
