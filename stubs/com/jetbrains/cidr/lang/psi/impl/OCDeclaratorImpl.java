/*
 * Stand-in for the C/C++ language plug-in's PSI class OCDeclaratorImpl.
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
 * Types here are spelled from text: the sibling type element's text (int when there is none) plus
 * the declarator's leading * and &. getResolvedType returns that same type, unlike CLion, which
 * resolves typedefs and aliases.
 */
public class OCDeclaratorImpl extends OCElementBase implements OCDeclarator {
    public OCDeclaratorImpl(ASTNode node) {
        super(node);
    }

    /** Whether this declarator names a function (its parent is a function declaration or definition). */
    public boolean isFunction() {
        return getParent() instanceof OCFunctionDeclaration;
    }

    @Override
    public OCSymbol getSymbol() {
        return isFunction() ? new OCFunctionSymbol(this) : new OCDeclaratorSymbolImpl(this, kind());
    }

    private OCSymbolKind kind() {
        if (getParent() instanceof OCEnum) {
            return OCSymbolKind.ENUM_CONST;
        }
        if (getParent() instanceof OCParameterDeclarationImpl) {
            return OCSymbolKind.PARAMETER;
        }
        return getParent() != null && getParent().getParent() instanceof OCStruct ? OCSymbolKind.STRUCT_FIELD
            : OCSymbolKind.LOCAL_VARIABLE;
    }

    @Override
    public OCType getType() {
        if (getParent() instanceof OCFunctionDeclaration) {
            return ((OCFunctionDeclaration) getParent()).getReturnType();
        }
        OCTypeElement typeElement = getParent() == null ? null : OCElements.childOf(getParent(), OCTypeElement.class);
        String pointer = getText().replaceAll("^([*&\\s]*).*$", "$1").replaceAll("\\s", "");
        return OCType.of((typeElement == null ? "int" : typeElement.getText()) + pointer, this);
    }

    @Override
    public OCType getResolvedType() {
        return getType();
    }

    @Override
    public OCParameterList getParameterList() {
        return child(OCParameterList.class);
    }
}
