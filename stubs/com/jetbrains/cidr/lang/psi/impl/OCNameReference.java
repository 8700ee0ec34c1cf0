/*
 * Part of the C/C++ language stand-in: a reference by name, resolved through OCResolver.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;

public class OCNameReference extends PsiReferenceBase<PsiElement> {
    private final PsiElement nameElement;

    private final OCResolver.Kind kind;

    public OCNameReference(PsiElement owner, PsiElement nameElement, OCResolver.Kind kind) {
        super(owner, TextRange.from(nameElement.getTextRange().getStartOffset() - owner.getTextRange().getStartOffset(),
            nameElement.getTextLength()));
        this.nameElement = nameElement;
        this.kind = kind;
    }

    @Override
    public PsiElement resolve() {
        return OCResolver.resolve(getElement(), nameElement.getText(), kind);
    }

    @Override
    public boolean isReferenceTo(PsiElement element) {
        PsiElement target = resolve();
        if (target == null) {
            return false;
        }
        if (target.equals(element) || element.equals(target.getParent())) {
            return true;
        }
        // a call resolves to a function's declaration; its definition is the same function
        return element instanceof OCFunctionDefinitionImpl && target instanceof OCDeclaratorImpl
            && nameElement.getText().equals(((OCFunctionDefinitionImpl) element).getName());
    }
}
