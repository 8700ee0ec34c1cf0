/*
 * Stand-in for the C/C++ language plug-in's PSI element OCPsiFile.
 */
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiFile;

public interface OCPsiFile extends PsiFile {
    /** Whether the file is under the project's folder. */
    default boolean isInProjectSources() {
        String base = getProject().getBasePath();
        return base != null && getVirtualFile() != null && getVirtualFile().getPath().startsWith(base);
    }
}
