/*
 * Stand-in for the C/C++ language plug-in's PSI element OCIncludeDirective.
 */
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiFile;

public interface OCIncludeDirective extends OCElement {
    /** The included name as written between the quotes or angle brackets. */
    String getReferenceText();

    /** The included file, looked up beside the including file and in the project. */
    PsiFile getIncludedFile();
}
