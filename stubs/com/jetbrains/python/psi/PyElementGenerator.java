/*
 * Stand-in for the Python plug-in's element generator: parses text in a scratch Python file.
 */
package com.jetbrains.python.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.python.PythonLanguage;

public class PyElementGenerator {
    private final Project project;

    private PyElementGenerator(Project project) {
        this.project = project;
    }

    public static PyElementGenerator getInstance(Project project) {
        return new PyElementGenerator(project);
    }

    /** The first element of the class the text makes. */
    public <T> T createFromText(LanguageLevel level, Class<T> type, String text) {
        // The level is ignored in this stub; the plug-in parses at that level.
        PsiFile file = PsiFileFactory.getInstance(project).createFileFromText("dummy.py", PythonLanguage.INSTANCE, text);
        for (com.intellij.psi.PsiElement element : PsiTreeUtil.findChildrenOfType(file, com.intellij.psi.PsiElement.class)) {
            if (type.isInstance(element)) {
                return type.cast(element);
            }
        }
        throw new IllegalArgumentException("the text makes no " + type.getSimpleName() + ": " + text);
    }
}
