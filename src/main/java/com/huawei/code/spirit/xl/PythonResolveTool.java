/*
 * Resolves reference expressions in one Python file to the outermost class that defines their
 * target. It does so only for names written as import elements in that file, and only when the
 * class lives in another file of the same project. The constructor snapshots the import texts
 * once, and resolve records every attempted text in a shared set, so one instance serves one pass:
 * repeated texts and attempts past the limit return null. getPyClass performs the same
 * outermost-class walk without the file checks.
 */
package com.huawei.code.spirit.xl;

import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyImportElement;
import com.jetbrains.python.psi.PyReferenceExpression;

import java.util.Collection;
import java.util.HashSet;

public class PythonResolveTool {
    /**
     * Holds the exact source text of each import element, such as a bare name or a name with an
     * alias. A reference passes only if its whole text equals one of these.
     */
    HashSet<String> importStatement = new HashSet<>();
    HashSet<String> resolved = new HashSet<>();
    int maxResolveNumber;
    PsiFile currentFile;
    Project currnetProject;

    /**
     * global import Statement. can be used to check
     *
     * @param currentFile
     * @param project
     * @param maxResolveNumber
     */
    public PythonResolveTool(PsiFile currentFile, Project project, int maxResolveNumber) {
        this.maxResolveNumber = maxResolveNumber;
        this.currentFile = currentFile;
        currnetProject = project;
        Collection<PyImportElement> importElements = PsiTreeUtil.findChildrenOfType(currentFile, PyImportElement.class);
        for (PyImportElement importElement : importElements) {
            importStatement.add(importElement.getText());
        }
    }

    /**
     * get PyClass from a single expression
     *
     * @param singleExpression
     * @return
     */
    public PyClass resolve(PyReferenceExpression singleExpression) {
        // The size check runs before the add, so with a limit of 20 up to 21 distinct texts are
        // attempted.
        if (resolved.size() > maxResolveNumber
            || resolved.contains(singleExpression.getText())
            || !importStatement.contains(singleExpression.getText())) {
            return null;
        }
        // The text is recorded before resolving, so a failed resolution still uses up the budget
        // and is never retried.
        resolved.add(singleExpression.getText());
        PsiElement resolveResult = singleExpression.getReference().resolve();
        if (resolveResult == null) {
            return null;
        }
        PyClass resolvedClass = checkAndGetPyClass(resolveResult);
        return resolvedClass != null ? resolvedClass : null;
    }

    private PyClass checkAndGetPyClass(PsiElement resolveResult) {
        PyClass resolveClass = null;
        // Each class found on the way up overwrites the last, so the outermost one wins: a method
        // of Inner nested in Outer yields Outer.
        while (resolveResult != null && !(resolveResult instanceof PsiFile)) {
            if (resolveResult instanceof PyClass) {
                resolveClass = (PyClass) resolveResult;
            }
            resolveResult = resolveResult.getParent();
        }
        if (resolveResult instanceof PsiFile && resolveClass != null) {
            // Drops classes defined in the file being edited and classes whose file is not part of
            // the project.
            if (resolveResult != currentFile && checkFileIsCurrentProject((PsiFile) resolveResult)) {
                return resolveClass;
            }
        }
        return null;
    }

    /**
     * check whether the file belongs to the current project
     *
     * @param psiFile
     * @return
     */
    private boolean checkFileIsCurrentProject(PsiFile psiFile) {
        VirtualFile virtualFile = psiFile.getVirtualFile();
        return ModuleUtilCore.projectContainsFile(currnetProject, virtualFile, false);
    }

    /**
     * search for the top class
     *
     * @param resolveResult
     * @return
     */
    public static PyClass getPyClass(PsiElement resolveResult) {
        PyClass resolveClass = null;
        while (resolveResult != null && !(resolveResult instanceof PsiFile)) {
            if (resolveResult instanceof PyClass) {
                resolveClass = (PyClass) resolveResult;
            }
            resolveResult = resolveResult.getParent();
        }
        return resolveClass;
    }
}
