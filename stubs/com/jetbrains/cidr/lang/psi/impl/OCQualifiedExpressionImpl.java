/*
 * Stand-in for the C/C++ language plug-in's PSI class OCQualifiedExpressionImpl.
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

public class OCQualifiedExpressionImpl extends OCExpressionWithReferenceBase implements OCQualifiedExpression {
    public OCQualifiedExpressionImpl(ASTNode node) {
        super(node);
    }

    @Override
    public OCExpression getQualifier() {
        return child(OCExpression.class);
    }

    @Override
    public String getSymbolName() {
        OCReferenceElement element = child(OCReferenceElement.class);
        return element == null ? null : element.getName();
    }

    @Override
    public String getName() {
        return getSymbolName();
    }

    @Override
    public PsiReference getReference() {
        OCReferenceElement element = child(OCReferenceElement.class);
        return element == null ? null : element.getReference();
    }
}
