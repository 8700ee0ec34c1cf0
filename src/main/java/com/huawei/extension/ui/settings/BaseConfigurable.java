/*
 * Wraps the jar information panel from BaseConfigDialog as a searchable settings page identified
 * as prompt.master.setting.base. The dialog is built once in the constructor, so createComponent
 * returns the same panel each time. The page only displays data: isModified always reports false
 * and apply does nothing.
 */
package com.huawei.extension.ui.settings;

import com.huawei.extension.i18.I18nBundle;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;

import javax.swing.JComponent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseConfigurable implements SearchableConfigurable {
    private final BaseConfigDialog baseConfigDialog;

    public BaseConfigurable(Project project) {
        baseConfigDialog = new BaseConfigDialog(project);
    }

    @Override
    public @NotNull @NonNls String getId() {
        return "prompt.master.setting.base";
    }

    @Override
    public @NlsContexts.ConfigurableName String getDisplayName() {
        return I18nBundle.message("plugin.base.name");
    }

    @Override
    public @Nullable JComponent createComponent() {
        return baseConfigDialog.getRootPanel();
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public void apply() throws ConfigurationException {
    }
}
