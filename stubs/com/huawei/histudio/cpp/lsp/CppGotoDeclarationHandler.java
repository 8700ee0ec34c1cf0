/*
 * Stand-in for the OpenHarmony C/C++ plug-in's go-to-declaration handler (not served by any registry): resolves
 * through the element's PSI reference.
 */
package com.huawei.histudio.cpp.lsp;

import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

public class CppGotoDeclarationHandler implements GotoDeclarationHandler {
    public PsiElement getDefinitionTarget(PsiElement element) {
        PsiReference reference = element == null ? null : element.getReference();
        return reference == null ? null : reference.resolve();
    }

    @Override
    public PsiElement[] getGotoDeclarationTargets(PsiElement sourceElement, int offset, Editor editor) {
        PsiElement target = getDefinitionTarget(sourceElement);
        return target == null ? new PsiElement[0] : new PsiElement[] {target};
    }
}
