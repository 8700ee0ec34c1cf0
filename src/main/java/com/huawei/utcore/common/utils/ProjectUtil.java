/*
 * Finds the module that owns a PSI element, a PSI file, or a virtual file within a project. Each
 * lookup runs inside ReadAction.compute, so it can be called from any thread without already
 * holding read access, and the module found is returned as is.
 */
package com.huawei.utcore.common.utils;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.SlowOperations;

public class ProjectUtil {
    public static Module getModule(PsiElement e) {
        return ReadAction.compute(() -> ModuleUtil.findModuleForPsiElement(e));
    }

    public static Module getModule(PsiFile psiFile) {
        return ReadAction.compute(() -> ModuleUtil.findModuleForFile(psiFile));
    }

    public static Module getModule(VirtualFile vf, Project proj) {
        return ReadAction.compute(() -> ModuleUtil.findModuleForFile(vf, proj));
    }
}
