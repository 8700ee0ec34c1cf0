/* Stand-in for the IntelliJ Platform's CompletionContributor (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.completion;

/** Adds variants to code completion. */
public abstract class CompletionContributor {
    public void fillCompletionVariants(CompletionParameters parameters, CompletionResultSet result) {
    }
}
