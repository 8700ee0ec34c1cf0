/*
 * Base dialog that shows no content by default and relabels its OK and Cancel buttons with
 * localized text.
 */
package com.huawei.utcore.common.ui;

import com.huawei.utcore.common.i18n.I18nBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

/**
 * 通用框
 */
public class CommonDialog extends DialogWrapper {
    /**
     * 通用框
     *
     * @param project 项目
     */
    protected CommonDialog(@Nullable Project project) {
        super(project);
    }

    /**
     * 通用框
     *
     * @param canBeParent canBeParent
     */
    protected CommonDialog(boolean canBeParent) {
        super(canBeParent);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // Empty center; subclasses override this to supply their form.
        return null;
    }

    @Override
    protected void init() {
        super.init();
        // Runs after super.init() so that the localized labels replace the default button texts.
        setOKButtonText(I18nBundle.message("ut.ok"));
        setCancelButtonText(I18nBundle.message("ut.cancel"));
    }
}
