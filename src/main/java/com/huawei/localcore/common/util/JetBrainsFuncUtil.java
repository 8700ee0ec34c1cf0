package com.huawei.localcore.common.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.search.GlobalSearchScope;

/**
 * Lookups on the IDE's PSI that the tools of the agents use.
 */
public class JetBrainsFuncUtil {
    private JetBrainsFuncUtil() {
    }

    /**
     * Finds where an identifier used in a file is defined and returns the text of that definition: the
     * first reference of that name in the file that resolves gives it; otherwise a class of that
     * simple name in the file's package. Returns "" when nothing is found.
     *
     * @param identifierName name of a class, method, field or variable
     * @param filePath path of the file that uses the name
     * @param project project
     * @return text of the definition, or ""
     */
    public static String resolveIdentifierDefinition(String identifierName, String filePath, Project project) {
        if (identifierName == null || identifierName.isBlank() || filePath == null) {
            return "";
        }
        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(filePath);
        PsiFile psiFile = virtualFile == null ? null : PsiManager.getInstance(project).findFile(virtualFile);
        if (psiFile == null) {
            return "";
        }
        // A one-element array, because the anonymous visitor can only write through a captured,
        // effectively final local.
        PsiElement[] found = new PsiElement[1];
        psiFile.accept(new JavaRecursiveElementWalkingVisitor() {
            @Override
            public void visitReferenceElement(PsiJavaCodeReferenceElement reference) {
                if (found[0] != null) {
                    return;
                }
                // Children such as qualifiers and type arguments are walked first, so a match
                // nested inside this reference wins over it.
                super.visitReferenceElement(reference);
                if (identifierName.equals(reference.getReferenceName())) {
                    PsiElement target = reference.resolve();
                    // A package has no containing file, so a name that resolves to one is passed
                    // over.
                    if (target instanceof PsiNamedElement && target.getContainingFile() != null) {
                        found[0] = target;
                        // This ends the whole walk; the check above also skips any reference still
                        // reached.
                        stopWalking();
                    }
                }
            }

            @Override
            public void visitReferenceExpression(com.intellij.psi.PsiReferenceExpression expression) {
                // Reference expressions (variables, fields, called methods) go through the same
                // name check as type references.
                visitReferenceElement(expression);
            }
        });
        if (found[0] != null) {
            // This is the whole text of the target, e.g. a class or a method with its body.
            return found[0].getText();
        }
        if (psiFile instanceof PsiJavaFile) {
            String packageName = ((PsiJavaFile) psiFile).getPackageName();
            // This is the fallback for Java files only. "Foo" in package "a.b" looks up "a.b.Foo",
            // and in the default package just "Foo"; allScope also searches libraries.
            PsiClass samePackage = JavaPsiFacade.getInstance(project).findClass(
                    packageName.isEmpty() ? identifierName : packageName + "." + identifierName,
                    GlobalSearchScope.allScope(project));
            if (samePackage != null) {
                return samePackage.getText();
            }
        }
        return "";
    }
}
