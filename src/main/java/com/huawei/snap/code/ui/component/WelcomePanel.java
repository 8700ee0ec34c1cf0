/*
 * Shows a localized welcome line as a panel's empty-state text, filling the message with the
 * plugin name read from PluginInfoUtils.
 */
package com.huawei.snap.code.ui.component;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.ui.components.JBPanelWithEmptyText;

/**
 * 欢迎面板，用于展示插件欢迎语
 *
 */
public class WelcomePanel extends JBPanelWithEmptyText {
    public WelcomePanel() {
        getEmptyText().setText(I18nBundle.message("welcome.to.codemate", PluginInfoUtils.getPluginName()));
    }
}
