/*
 * Stand-in for the IDE's OptimizeImportsProcessor: runs the processor it follows.
 */
package com.intellij.codeInsight.actions;

public class OptimizeImportsProcessor extends AbstractLayoutCodeProcessor {
    private final AbstractLayoutCodeProcessor previous;

    public OptimizeImportsProcessor(AbstractLayoutCodeProcessor previous) {
        this.previous = previous;
    }

    @Override
    public void runWithoutProgress() {
        previous.runWithoutProgress();
    }
}
