/*
 * A unit-test generation action that uses the UT_HARMONY menu task and shows only when a single
 * file, not a directory, is in context.
 */
package com.huawei.snap.chat.action;

import com.huawei.snap.chat.model.MenuTaskEnum;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * generate harmony ut action
 *
 */
public class GenerateHarmonyUTAction extends GenerateUTAction {
    @Override
    public void beforeUpdateMenuTaskEnum() {
        // Replaces the parent's menu task with UT_HARMONY.
        menuTaskEnum = MenuTaskEnum.UT_HARMONY;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // The parent update runs first; this override can only hide the action further, never show
        // it.
        super.update(e);
        VirtualFile virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(e.getDataContext());
        if (virtualFile == null || virtualFile.isDirectory()) {
            e.getPresentation().setVisible(false);
        }
    }
}
