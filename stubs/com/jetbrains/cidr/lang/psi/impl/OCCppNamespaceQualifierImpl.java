/*
 * Stand-in for the C/C++ language plug-in's PSI class OCCppNamespaceQualifierImpl.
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

/**
 * resolveToSymbols gives at most one symbol, the one declared by the element that the type
 * reference on the last identifier resolves to.
 */
public class OCCppNamespaceQualifierImpl extends OCElementBase implements OCElement {
    public OCCppNamespaceQualifierImpl(ASTNode node) {
        super(node);
    }

    /** The symbols of the class or namespace the qualifier names. */
    public List<OCSymbol> resolveToSymbols() {
        List<OCSymbol> symbols = new ArrayList<>();
        PsiElement target = getReference() == null ? null : getReference().resolve();
        if (target instanceof OCSymbolDeclarator) {
            symbols.add(((OCSymbolDeclarator) target).getSymbol());
        }
        return symbols;
    }

    @Override
    public PsiReference getReference() {
        PsiElement name = lastIdentifier();
        return name == null ? null : new OCNameReference(this, name, OCResolver.Kind.TYPE);
    }
}
