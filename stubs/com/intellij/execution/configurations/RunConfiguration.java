/* Stand-in for the IntelliJ Platform's RunConfiguration (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.configurations;

import com.intellij.psi.PsiElement;

/** What a run configuration runs: here the tests of the class (or file) it was made from. */
public class RunConfiguration {
    private final String name;

    private final PsiElement element;

    public RunConfiguration(String name, PsiElement element) {
        this.name = name;
        this.element = element;
    }

    public String getName() {
        return name;
    }

    public PsiElement getElement() {
        return element;
    }
}
