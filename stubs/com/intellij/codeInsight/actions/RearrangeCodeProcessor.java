/*
 * Stand-in for the IDE's RearrangeCodeProcessor: runs the processor it follows (the core has no rearranger).
 */
package com.intellij.codeInsight.actions;

public class RearrangeCodeProcessor extends AbstractLayoutCodeProcessor {
    private final AbstractLayoutCodeProcessor previous;

    public RearrangeCodeProcessor(AbstractLayoutCodeProcessor previous) {
        this.previous = previous;
    }

    @Override
    public void runWithoutProgress() {
        previous.runWithoutProgress();
    }
}
