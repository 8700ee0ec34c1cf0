/*
 * Stand-in for the IDE's OptimizeImportsProcessor: runs the processor it follows.
 */
package com.intellij.codeInsight.actions;

public class OptimizeImportsProcessor extends AbstractLayoutCodeProcessor {
    private final AbstractLayoutCodeProcessor previous;

    public OptimizeImportsProcessor(AbstractLayoutCodeProcessor previous) {
        this.previous = previous;
    }

    public OptimizeImportsProcessor(com.intellij.openapi.project.Project project, com.intellij.psi.PsiFile file) {
        this.previous = null;
    }

    public void run() {
        runWithoutProgress();
    }

    @Override
    public void runWithoutProgress() {
        if (previous != null) {
            previous.runWithoutProgress();
        }
    }
}
