/*
 * Settings page for chat, registered under the fixed id CodeElf.Chat with a localized title. The
 * ChatSettingPanel is built in createComponent, and isModified, apply and reset delegate to it
 * only while it exists; before it is created they report no change and do nothing.
 * disposeUIResources drops the panel, so the next createComponent builds a fresh one.
 */
package com.huawei.snap.chat.settings.configurable;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.chat.settings.panel.ChatSettingPanel;
import com.intellij.openapi.options.SearchableConfigurable;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * chat configurable
 */
public class ChatConfigurable implements SearchableConfigurable {
    private static final String ID = "CodeElf.Chat";
    private ChatSettingPanel chatSettingPanel;
    
    @Nls(capitalization = Nls.Capitalization.Title)
    @Override
    public String getDisplayName() {
        return I18nBundle.message("chat.configurable.display.name");
    }

    @Override
    public @NotNull
    String getId() {
        return ID;
    }

    @Override
    public @Nullable
    String getHelpTopic() {
        return null;
    }

    @Override
    public @Nullable
    JComponent createComponent() {
        chatSettingPanel = new ChatSettingPanel();
        return chatSettingPanel.getRootPanel();
    }

    @Override
    public boolean isModified() {
        // A null panel means no UI has been shown, so nothing can have changed.
        return chatSettingPanel != null ? chatSettingPanel.isModified() : false;
    }

    @Override
    public void apply() {
        if (chatSettingPanel != null) {
            chatSettingPanel.apply();
        }
    }

    @Override
    public void reset() {
        if (chatSettingPanel != null) {
            chatSettingPanel.reset();
        }
    }

    @Override
    public void disposeUIResources() {
        this.chatSettingPanel = null;
    }
}
