/*
 * Project-view action that adds selected directories to the chat, reusing the parent's update
 * filter through isSupport and flagging entries as folders via isFolder. Unlike the file action,
 * it sends every qualifying folder with no size or agent check.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.FileUtil;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.vfs.VirtualFile;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AddFolderToChatAction extends AddFileToChatAction {
    AddFolderToChatAction() {
        super(I18nBundle.message("add.folder.to.chat"));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        for (VirtualFile file : virtualFiles) {
            addFileToChat(file);
        }
    }

    @Override
    boolean isSupport(VirtualFile virtualFile) {
        // A directory whose relative path comes back blank is excluded, so it does not count
        // toward making the action visible.
        return virtualFile != null && virtualFile.isDirectory()
                && StringUtils.isNotBlank(FileUtil.getRelativeFilePath(virtualFile, project));
    }

    @Override
    boolean isFolder() {
        return true;
    }
}
