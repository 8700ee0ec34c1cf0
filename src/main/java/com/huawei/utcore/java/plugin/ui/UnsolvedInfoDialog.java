/*
 * Shows a dialog whose title and single label come from localized message keys. The constructor
 * calls init before setting the title, and createCenterPanel returns a new panel holding only that
 * message label.
 */
package com.huawei.utcore.java.plugin.ui;

import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.ui.CommonDialog;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

/**
 * 演进未找到提示弹窗
 *
 */
public class UnsolvedInfoDialog extends CommonDialog {

    public UnsolvedInfoDialog() {
        super(true);
        init();
        setTitle(I18nBundle.message("ut.evolution.dialog.title"));
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
        JPanel panel = new JPanel();
        JLabel label = new JLabel(I18nBundle.message("ut.evolution.not.found.msg"));
        panel.add(label);
        return panel;
    }
}
