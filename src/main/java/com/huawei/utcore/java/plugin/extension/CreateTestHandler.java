/*
 * Gutter-icon click handler that, when the clicked element is an identifier, finds the valid class
 * of its file and starts test generation for it, recording the action as a right click.
 */
package com.huawei.utcore.java.plugin.extension;

import com.huawei.utcore.common.log.UserActionType;
import com.huawei.utcore.java.plugin.codegen.CodeGenerationEntry;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;

import java.awt.event.MouseEvent;
import java.util.Optional;

public class CreateTestHandler implements GutterIconNavigationHandler<PsiElement> {
    @Override
    public void navigate(MouseEvent event, PsiElement elt) {
        // 必须是PsiIdentifier才可以
        if (elt instanceof PsiIdentifier) {
            PsiFile psiFile = elt.getContainingFile();
            Optional<PsiClass> psiClass = PsiClassUtil.getValidClass(psiFile);
            // No generation happens when the file yields no valid class or when the class is one
            // the checks skip.
            if (psiClass.isEmpty() || PsiClassUtil.isSkipCheckedClass(psiClass.get())) {
                return;
            }
            CodeGenerationEntry.generateAndOpen(psiClass.get(), UserActionType.RIGHT_CLICK);
        }
    }

}
