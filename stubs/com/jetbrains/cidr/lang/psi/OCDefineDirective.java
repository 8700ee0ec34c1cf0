/*
 * Stand-in for the C/C++ language plug-in's PSI element OCDefineDirective.
 */
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiNamedElement;

import java.util.List;

public interface OCDefineDirective extends OCElement, PsiNamedElement {
    /** The replacement text after the macro's name and parameters. */
    String getSubstitution();

    List<String> getParameterNames();
}
