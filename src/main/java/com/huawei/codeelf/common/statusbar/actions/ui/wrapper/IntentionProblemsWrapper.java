/*
 * Wraps a problem whose fix is an intention action. The fix is offered only when both the action
 * and the wrapped file are non-null. Applying it first opens the file in an editor, because the
 * action is invoked with that editor.
 */
package com.huawei.codeelf.common.statusbar.actions.ui.wrapper;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.ide.util.EditorHelper;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;

/**
 * 代码检查问题描述类
 *
 */
public class IntentionProblemsWrapper extends ProblemsWrapper {

    /**
     * 修复方案
     */
    private IntentionAction quickfix;

    public IntentionProblemsWrapper(TextRange textRange, PsiFile psiFile, String message, IntentionAction quickfix) {
        super(textRange, message, psiFile);
        this.quickfix = quickfix;
    }

    /**
     * Nothing in this class sets the action later, so a wrapper built with this constructor never
     * offers a fix.
     */
    public IntentionProblemsWrapper(TextRange textRange, PsiFile psiFile, String message) {
        super(textRange, message, psiFile);
    }

    @Override
    public boolean availableQuickFix() {
        return quickfix != null && getPsiFile() != null;
    }

    @Override
    public void applyFix() {
        if (availableQuickFix()) {
            Editor editor = EditorHelper.openInEditor(getPsiFile());
            quickfix.invoke(getPsiFile().getProject(), editor, getPsiFile());
        }
    }

}
