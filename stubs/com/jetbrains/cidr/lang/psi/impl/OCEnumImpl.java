/*
 * Stand-in for the C/C++ language plug-in's PSI class OCEnumImpl.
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
 * The enum's name is the first identifier before its opening brace, null for an anonymous enum.
 * Each getSymbol call builds a new symbol.
 */
public class OCEnumImpl extends OCElementBase implements OCEnum {
    public OCEnumImpl(ASTNode node) {
        super(node);
    }

    @Override
    public String getName() {
        for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
            if (child.getText().equals("{")) {
                break;
            }
            if (child.getElementType() == com.jetbrains.cidr.lang.parser.OCTokenTypes.IDENTIFIER) {
                return child.getText();
            }
        }
        return null;
    }

    @Override
    public List<OCDeclarator> getFields() {
        return children(OCDeclarator.class);
    }

    @Override
    public OCStructSymbol getSymbol() {
        return new OCStructSymbol(this, OCSymbolKind.ENUM);
    }
}
