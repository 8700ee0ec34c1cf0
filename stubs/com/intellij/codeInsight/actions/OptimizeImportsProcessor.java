/*
 * Stand-in for the IDE's OptimizeImportsProcessor: runs the processor it follows; made on a Java file, it optimizes the
 * file's imports with the project's JavaCodeStyleManager (the host's, see host/HostJavaCodeStyleManager).
 */
package com.intellij.codeInsight.actions;

import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;

public class OptimizeImportsProcessor extends AbstractLayoutCodeProcessor {
    private final AbstractLayoutCodeProcessor previous;

    private final PsiFile file;

    public OptimizeImportsProcessor(AbstractLayoutCodeProcessor previous) {
        this.previous = previous;
        this.file = null;
    }

    public OptimizeImportsProcessor(com.intellij.openapi.project.Project project, PsiFile file) {
        this.previous = null;
        this.file = file;
    }

    public void run() {
        // Never calls the post-runnable, which the base run calls after processing.
        runWithoutProgress();
    }

    @Override
    public void runWithoutProgress() {
        if (previous != null) {
            previous.runWithoutProgress();
        }
        if (file instanceof PsiJavaFile) {
            JavaCodeStyleManager.getInstance(file.getProject()).optimizeImports(file);
        }
    }
}
