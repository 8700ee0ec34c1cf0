/*
 * Stand-in for the C/C++ language plug-in's PSI class OCReferenceElementImpl.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.openapi.util.TextRange;
import com.jetbrains.cidr.lang.psi.*;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbolImpl;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.util.OCElementsRange;

import java.util.ArrayList;
import java.util.List;

public class OCReferenceElementImpl extends OCElementBase implements OCReferenceElement {
    public OCReferenceElementImpl(ASTNode node) {
        super(node);
    }

    protected OCResolver.Kind kind() {
        PsiElement expression = getParent();
        PsiElement outer = expression == null ? null : expression.getParent();
        if (expression instanceof OCQualifiedExpression) {
            return outer instanceof OCCallExpression ? OCResolver.Kind.MEMBER_FUNCTION : OCResolver.Kind.MEMBER;
        }
        return outer instanceof OCCallExpression && outer.getFirstChild() == expression ? OCResolver.Kind.FUNCTION
            : OCResolver.Kind.ANY;
    }

    private OCNameReference nameReference() {
        PsiElement name = lastIdentifier();
        return name == null ? null : new OCNameReference(this, name, kind());
    }

    /** The element is its own reference. */
    @Override
    public PsiReference getReference() {
        return nameReference() == null ? null : this;
    }

    @Override
    public PsiElement getElement() {
        return this;
    }

    @Override
    public TextRange getRangeInElement() {
        OCNameReference reference = nameReference();
        return reference == null ? TextRange.from(0, getTextLength()) : reference.getRangeInElement();
    }

    @Override
    public PsiElement resolve() {
        OCNameReference reference = nameReference();
        return reference == null ? null : reference.resolve();
    }

    @Override
    public String getCanonicalText() {
        return getText();
    }

    @Override
    public PsiElement handleElementRename(String newElementName) {
        // Renaming a reference through this element always throws in this stub, unlike the C/C++
        // plug-in, where the rename refactoring rewrites the name at each reference.
        throw new UnsupportedOperationException("rename is not supported by the C/C++ stand-in");
    }

    @Override
    public PsiElement bindToElement(PsiElement element) {
        throw new UnsupportedOperationException("rebinding is not supported by the C/C++ stand-in");
    }

    @Override
    public boolean isReferenceTo(PsiElement element) {
        OCNameReference reference = nameReference();
        return reference != null && reference.isReferenceTo(element);
    }

    @Override
    public boolean isSoft() {
        return false;
    }

    @Override
    public List<OCSymbol> resolveToSymbols() {
        List<OCSymbol> symbols = new ArrayList<>();
        PsiElement target = resolve();
        if (target instanceof OCSymbolDeclarator) {
            symbols.add(((OCSymbolDeclarator) target).getSymbol());
        }
        return symbols;
    }
}
