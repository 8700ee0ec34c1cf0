/*
 * Stand-in for the C/C++ language plug-in's symbol: a named declaration, read from the PSI that declares it.
 */
package com.jetbrains.cidr.lang.symbols;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.types.OCType;

public interface OCSymbol {
    String getName();

    OCSymbolKind getKind();

    /** The declaring element. */
    PsiElement locateDefinition(Project project);

    /** The declaration's text without a body (e.g. "int add(int a, int b)"). */
    String getSignature(Project project);

    /** The declared type (a variable's type, a function's return type, the class itself). */
    OCType getType();

    default boolean isSameSymbol(OCSymbol other, Project project) {
        return equals(other);
    }

    default VirtualFile getContainingFile() {
        PsiElement element = locateDefinition(null);
        return element == null || element.getContainingFile() == null ? null
            : element.getContainingFile().getVirtualFile();
    }

    default OCFile getContainingOCFile(Project project) {
        PsiElement element = locateDefinition(project);
        return element != null && element.getContainingFile() instanceof OCFile
            ? (OCFile) element.getContainingFile() : null;
    }
}
