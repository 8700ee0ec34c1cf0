/*
 * Provides one checkbox in the commit dialog that mirrors CheckinSetting's review-before-commit
 * flag: restoreState copies the flag into the box, and saveState writes the box back.
 */
package com.huawei.snap.chat.vcs.ui;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.chat.settings.CheckinSetting;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.ui.NonFocusableCheckBox;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * 提交前代码review设置面板
 *
 */
public class ReviewCheckinPanel implements RefreshableOnComponent {
    private Project myProject;
    private NonFocusableCheckBox checkCheckBox;
    private CheckinSetting checkinSetting;

    public ReviewCheckinPanel(Project project) {
        myProject = project;
        checkinSetting = CheckinSetting.getInstance();
        checkCheckBox = new NonFocusableCheckBox();
        checkCheckBox.setText(I18nBundle.message("incremental.code.review.action.text"));
    }

    @Override
    public JComponent getComponent() {
        // Each call builds a new wrapper panel around the same checkbox and places it at the top,
        // so the box keeps its preferred height.
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(checkCheckBox, BorderLayout.NORTH);
        return panel;
    }

    @Override
    public void saveState() {
        // Both saveState and restoreState do nothing when the setting or the checkbox is missing.
        if (checkNull()) {
            return;
        }
        checkinSetting.setReviewBeforeCheckin(checkCheckBox.isSelected());
    }

    @Override
    public void restoreState() {
        if (checkNull()) {
            return;
        }
        checkCheckBox.setSelected(checkinSetting.isReviewBeforeCheckin());
    }

    /**
     * 检查设置或复选框是否为空
     *
     */
    private boolean checkNull() {
        return checkinSetting == null || checkCheckBox == null;
    }
}
