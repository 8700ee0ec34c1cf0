/*
 * Stand-in for the C/C++ language plug-in's reference type (T&).
 */
package com.jetbrains.cidr.lang.types;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;

public class OCCppReferenceType extends OCType {
    private final OCType refType;

    OCCppReferenceType(String text, PsiElement place, OCType refType) {
        super(text, place);
        this.refType = refType;
    }

    public OCType getRefType() {
        return refType;
    }

    @Override
    public OCType resolve(OCResolveContext context) {
        return new OCCppReferenceType(text, place, refType.resolve(context));
    }
}
