/*
 * Stand-in for the Python plug-in's PSI element PyFile.
 */
package com.jetbrains.python.psi;

import com.intellij.psi.PsiFile;

import java.util.List;

public interface PyFile extends PyElement, PsiFile {
    List<PyFunction> getTopLevelFunctions();

    List<PyClass> getTopLevelClasses();
}
