package com.huawei.extension.ui.settings;

import com.huawei.extension.i18.I18nBundle;
import com.huawei.extension.utils.DevModeUtil;
import com.huawei.extension.utils.ExtensionUtil;
import com.huawei.extension.utils.MasterPropertiesUtil;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Root settings page of the extension mode: its version and the developer-mode switch (the next request after it
 * is switched on answers with the prompt recorded in developer mode).
 */
public class RootConfigDialog {
    private final JPanel rootPanel = new JPanel(new BorderLayout());

    private final JBCheckBox devModeCheckBox = new JBCheckBox(I18nBundle.message("promptmaster.local.dev.mode"));

    public RootConfigDialog() {
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        // A 10-pixel empty margin on every side.
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(new JBLabel(I18nBundle.message("promptmaster.local.plugin.name") + " "
            + ExtensionUtil.getPromptMasterVersion()));
        // Starts from the stored flag, so isModified() is false until the user changes the box.
        devModeCheckBox.setSelected(DevModeUtil.isDevMode());
        content.add(devModeCheckBox);
        // NORTH keeps the content at its preferred height at the top, instead of stretching it
        // over the whole page.
        rootPanel.add(content, BorderLayout.NORTH);
    }

    public JPanel getRootPanel() {
        return rootPanel;
    }

    public boolean isModified() {
        // Compares against the value read from the properties file on every call, not against a
        // copy taken when the page opened.
        return devModeCheckBox.isSelected() != DevModeUtil.isDevMode();
    }

    /**
     * Saves the switch.
     */
    public void save() {
        // Writes "true" or "false"; DevModeUtil compares the value with "true" ignoring case.
        MasterPropertiesUtil.setValue(DevModeUtil.DEV_MODE_KEY, String.valueOf(devModeCheckBox.isSelected()));
    }
}
