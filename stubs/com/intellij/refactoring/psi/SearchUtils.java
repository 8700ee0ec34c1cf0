/* Stand-in for the IntelliJ Platform's SearchUtils (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.refactoring.psi;

import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiReference;

import java.util.ArrayList;
import java.util.List;

public class SearchUtils {
    /** References to the element in its own file (the host keeps no reference index). */
    public static Iterable<PsiReference> findAllReferences(PsiElement element) {
        List<PsiReference> references = new ArrayList<>();
        PsiFile file = element.getContainingFile();
        if (file == null) {
            return references;
        }
        file.accept(new JavaRecursiveElementWalkingVisitor() {
            @Override
            public void visitReferenceElement(PsiJavaCodeReferenceElement reference) {
                super.visitReferenceElement(reference);
                if (reference.isReferenceTo(element)) {
                    references.add(reference);
                }
            }

            @Override
            public void visitReferenceExpression(com.intellij.psi.PsiReferenceExpression expression) {
                visitReferenceElement(expression);
            }
        });
        return references;
    }
}
