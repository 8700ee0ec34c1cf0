/*
 * Exposes RootConfigDialog as the top-level searchable settings page with id
 * prompt.master.setting.root and a localized name. Its panel, change tracking and saving all pass
 * straight to the one dialog created with this object. The settings window asks isModified whether
 * there is anything to apply, and apply calls the dialog's save.
 */
package com.huawei.extension.ui.settings;

import com.huawei.extension.i18.I18nBundle;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.util.NlsContexts;

import javax.swing.JComponent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The first level page displayed in the PromptMaster plugin settings
 */
public class RootConfigurable implements SearchableConfigurable {
    /**
     * Created together with the configurable, so createComponent, isModified and apply all work on
     * the same dialog state.
     */
    private final RootConfigDialog rootConfigDialog = new RootConfigDialog();

    @Override
    public @NotNull
    @NonNls String getId() {
        return "prompt.master.setting.root";
    }

    @Override
    public @NlsContexts.ConfigurableName String getDisplayName() {
        return I18nBundle.message("promptmaster.local.plugin.name");
    }

    @Override
    public @Nullable
    JComponent createComponent() {
        return rootConfigDialog.getRootPanel();
    }

    @Override
    public boolean isModified() {
        return rootConfigDialog.isModified();
    }

    @Override
    public void apply() throws ConfigurationException {
        rootConfigDialog.save();
    }
}
