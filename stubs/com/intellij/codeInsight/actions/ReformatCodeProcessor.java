/*
 * Stand-in for the IDE's ReformatCodeProcessor; see AbstractLayoutCodeProcessor.
 */
package com.intellij.codeInsight.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;

/**
 * Both constructors drop the project, files and range, which the IDE's processor keeps and works
 * on.
 */
public class ReformatCodeProcessor extends AbstractLayoutCodeProcessor {
    public ReformatCodeProcessor(Project project, PsiFile file, TextRange range, boolean processChangedTextOnly) {
    }

    public ReformatCodeProcessor(Project project, PsiFile[] files, Runnable postRunnable, boolean processChangedTextOnly) {
        setPostRunnable(postRunnable);
    }
}
