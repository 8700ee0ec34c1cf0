package com.huawei.codeelf.common.statusbar.actions.ui.wrapper;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;

/**
 * 代码检查问题描述类: a problem found in a file (its range and message) and how to fix it, if it can be fixed.
 */
public abstract class ProblemsWrapper {
    private final TextRange textRange;

    private final String message;

    private final PsiFile psiFile;

    /**
     * The fields are final, and TextRange is immutable. The range is therefore as given here and
     * does not follow later edits of the file.
     */
    protected ProblemsWrapper(TextRange textRange, String message, PsiFile psiFile) {
        this.textRange = textRange;
        this.message = message;
        this.psiFile = psiFile;
    }

    public TextRange getTextRange() {
        return textRange;
    }

    public String getMessage() {
        return message;
    }

    public PsiFile getPsiFile() {
        return psiFile;
    }

    /**
     * Whether the problem has a fix that applyFix can run.
     */
    public abstract boolean availableQuickFix();

    /**
     * Runs the problem's fix, if it has one.
     */
    public abstract void applyFix();
}
