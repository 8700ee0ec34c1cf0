/*
 * Provides the context-menu group labelled with the plugin name. It is disabled while a chat
 * answer is running. It is shown only for a non-picture file, and only when DevEco support is off;
 * otherwise it is hidden and disabled.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.action.MyDefaultActionGroup;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * 右键菜单类
 */
public class CommonMenuAction extends MyDefaultActionGroup {
    /**
     * CommonMenuAction
     */
    public CommonMenuAction() {
        Presentation presentation = getTemplatePresentation();
        presentation.setText(PluginInfoUtils.getPluginName());
    }

    /**
     * 菜单更新
     *
     * @param e ActionEvent
     */
    @Override
    public void update(@NotNull AnActionEvent e) {
        final Project project = e.getProject();
        if (project == null) {
            return;
        }
        // This disable is kept even when visibility is set below, since only visibility changes
        // there.
        if (ChatMessageManager.getInstance(project).isInit() && !ChatMessageManager.getInstance(project).isDone()) {
            e.getPresentation().setEnabled(false);
        }
        VirtualFile virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(e.getDataContext());
        if (virtualFile != null && !FileUtil.isSupportPictureType(virtualFile)) {
            // Visibility depends on the platform check, while enablement is left as set above.
            e.getPresentation().setVisible(!PluginInfoUtils.supportDevEco());
        } else {
            e.getPresentation().setEnabledAndVisible(false);
        }
    }
}
