/*
 * Registers the plugin's top-level settings page. The platform calls createComponent to build a
 * fresh setting panel, then sends isModified, apply and reset to that panel, and
 * disposeUIResources drops it. Before createComponent has run, or after disposal, the null checks
 * make the page report no changes and ignore apply and reset.
 */
package com.huawei.codeelf.common.settings.configurable;

import com.huawei.codeelf.common.settings.panel.CodeElfSettingPanel;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Main setting configurable, the entry from setting tab
 */
public class CodeElfConfigurable implements SearchableConfigurable {
    /**
     * Fixed id returned by getId, which the platform uses to find this page.
     */
    private static final String ID = "CodeElf";
    private final Project project;
    private CodeElfSettingPanel codeElfSettingPanel;

    public CodeElfConfigurable(Project project) {
        this.project = project;
    }

    @NotNull
    @Override
    public String getId() {
        return ID;
    }

    @Nls(capitalization = Nls.Capitalization.Title)
    @Override
    public String getDisplayName() {
        // The page title is looked up through PluginInfoUtils on each call instead of being a
        // fixed string.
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
        // Each call replaces any earlier panel, so the panel created last is the one that receives
        // isModified, apply and reset.
        codeElfSettingPanel = new CodeElfSettingPanel(project);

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
        // Dropping the reference lets the next createComponent build a new panel, and it turns the
        // other callbacks into no-ops until then.
        codeElfSettingPanel = null;
    }

}
