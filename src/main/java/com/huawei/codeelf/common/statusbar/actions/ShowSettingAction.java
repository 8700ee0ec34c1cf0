/*
 * Opens the IDE settings dialog at the plugin's page for the current project. The page is found by
 * display name, so a throwaway CodeElfConfigurable is created only to read that name.
 */
package com.huawei.codeelf.common.statusbar.actions;

import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.settings.configurable.CodeElfConfigurable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.DumbAware;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * 菜单栏点击
 */
public class ShowSettingAction extends MyAnAction implements DumbAware {
    public ShowSettingAction() {
        // The label is a fixed string here, not a bundle lookup as in the other actions.
        super("显示设置", null, null);
    }

    /**
     * 点击事件
     *
     * @param e 事件
     */
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // Without a project in the event, nothing is opened.
        Optional.ofNullable(e.getProject())
                .ifPresent(project
                        -> ShowSettingsUtil.getInstance().showSettingsDialog(project, new CodeElfConfigurable(project).getDisplayName()));
    }
}
