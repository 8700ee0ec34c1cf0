/*
 * IDE action that collects test-related information for one C/C++ function. It checks that the
 * event carries a project and a file, resolves a function definition from that file and event
 * through CppCommonUtil, and hands it to OCUTPairCollector.retrieveTestInfo.
 */
package com.huawei.utcore.cxx.plugin.action;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.cxx.OCUTPairCollector;
import com.huawei.utcore.cxx.utils.CppCommonUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * 获取当前函数的上下文信息和测试用例相关的信息
 */
public class CorpusProcessAction extends AnAction {
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            LogUtil.info("actionPerformed: Project is null.");
            return;
        }
        VirtualFile virtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE);
        if (virtualFile == null) {
            LogUtil.info("actionPerformed: VirtualFile is null.");
            return;
        }
        // getFunctionFromEditor returns an Optional, so a missing function ends the action without
        // a log line or a notification.
        Optional<OCFunctionDefinition> function = CppCommonUtil.getFunctionFromEditor(virtualFile, e);
        function.ifPresent(OCUTPairCollector::retrieveTestInfo);
    }

    @Override
    public boolean isDumbAware() {
        // Defers to AnAction's own answer, so this override does not change whether the action
        // runs while indexing.
        return super.isDumbAware();
    }
}
