/*
 * Wraps an inspection problem (range, file, message) together with an optional local quick fix and
 * the problem descriptor that fix needs. A fix is offered only when both are present, and applying
 * it hands the descriptor to the fix along with the project taken from the descriptor's PSI
 * element.
 */
package com.huawei.codeelf.common.statusbar.actions.ui.wrapper;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;

/**
 * 代码检查问题描述类
 */
public class InspectionProblemsWrapper extends ProblemsWrapper {

    /**
     * 修复方案
     */
    private LocalQuickFix quickFix;
    private ProblemDescriptor problemDescriptor;

    public InspectionProblemsWrapper(TextRange textRange, PsiFile psiFile, String message,
        LocalQuickFix quickFix,ProblemDescriptor problemDescriptor) {
        super(textRange, message, psiFile);
        this.quickFix = quickFix;
        this.problemDescriptor= problemDescriptor;
    }

    /**
     * Leaves both the fix and the descriptor null, so availableQuickFix stays false until both
     * setters have been called.
     */
    public InspectionProblemsWrapper(TextRange textRange,PsiFile psiFile,String message){
        super(textRange, message, psiFile);
    }


    @Override
    public boolean availableQuickFix() {
        return quickFix != null && problemDescriptor != null;
    }

    @Override
    public void applyFix() {
        if (availableQuickFix()) {
            quickFix.applyFix(problemDescriptor.getPsiElement().getProject(),problemDescriptor);
        }
    }

    public void setProblemDescriptor(ProblemDescriptor problemDescriptor) {
        this.problemDescriptor = problemDescriptor;
    }

    public void setQuickFix(LocalQuickFix quickFix) {
        this.quickFix = quickFix;
    }

}
