/*
 * Stand-in for the C/C++ language plug-in's PSI element OCPsiFile.
 */
package com.jetbrains.cidr.lang.psi;

import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.psi.PsiFile;

public interface OCPsiFile extends PsiFile {
    /** Whether the file is one of the project's sources. */
    default boolean isInProjectSources() {
        return getVirtualFile() != null && FileIndexFacade.getInstance(getProject()).isInSource(getVirtualFile());
    }
}
