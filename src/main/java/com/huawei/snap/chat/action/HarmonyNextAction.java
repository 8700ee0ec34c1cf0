/*
 * Action group titled with the plugin name and a fixed suffix. update hides the group while
 * betaHarmonySwitch is off, and otherwise sets visibility from supportHarmony. It disables the
 * group while a chat task is initialised but not done, and sets it enabled explicitly in the other
 * case. Without a project, the group is left as the beta check found it.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.action.MyDefaultActionGroup;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class HarmonyNextAction extends MyDefaultActionGroup {

    public HarmonyNextAction() {
        final Presentation presentation = getTemplatePresentation();
        presentation.setText(PluginInfoUtils.getPluginName() + ": HarmonyOS Next");
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        if (!CodeElfPersistentState.getInstance().betaHarmonySwitch) {
            e.getPresentation().setVisible(false);
            return;
        }

        Project project = e.getProject();
        if (project == null) {
            return;
        }
        // 当前任务正在进行时，禁用菜单
        if (ChatMessageManager.getInstance(project).isInit() && !ChatMessageManager.getInstance(project).isDone()) {
            e.getPresentation().setEnabled(false);
        } else {
            e.getPresentation().setEnabled(true);
        }
        // Visibility is set only after the beta switch and project checks pass.
        e.getPresentation().setVisible(PluginInfoUtils.supportHarmony());
    }
}
