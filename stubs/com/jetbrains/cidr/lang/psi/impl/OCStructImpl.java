/*
 * Stand-in for the C/C++ language plug-in's PSI class OCStructImpl.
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

public class OCStructImpl extends OCElementBase implements OCStruct {
    public OCStructImpl(ASTNode node) {
        super(node);
    }

    /** The first name after the class/struct/union/enum keyword. */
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
    public PsiElement getNameIdentifier() {
        for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
            if (child.getElementType() == com.jetbrains.cidr.lang.parser.OCTokenTypes.IDENTIFIER) {
                return child.getPsi();
            }
        }
        return null;
    }

    /** The names after ':' and before '{' (the base classes). */
    public List<String> getBaseClassNames() {
        List<String> names = new ArrayList<>();
        boolean bases = false;
        String last = null;
        for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
            String text = child.getText();
            if (text.equals("{")) {
                break;
            }
            if (text.equals(":")) {
                bases = true;
            } else if (bases && text.equals(",")) {
                names.add(last);
                last = null;
            } else if (bases && child.getElementType() == com.jetbrains.cidr.lang.parser.OCTokenTypes.IDENTIFIER) {
                last = last == null || !last.endsWith("::") ? text : last + text;
            } else if (bases && text.equals("::") && last != null) {
                last = last + "::";
            }
        }
        if (last != null) {
            names.add(last);
        }
        return names;
    }

    @Override
    public List<PsiElement> getMembers() {
        List<PsiElement> members = new ArrayList<>();
        for (PsiElement child : getChildren()) {
            if (child instanceof OCDeclaration || child instanceof OCStruct) {
                members.add(child);
            }
        }
        return members;
    }

    @Override
    public List<OCFunctionDeclaration> getConstructors() {
        List<OCFunctionDeclaration> constructors = new ArrayList<>();
        for (PsiElement member : getMembers()) {
            if (member instanceof OCFunctionDeclaration && getName() != null
                && getName().equals(((OCFunctionDeclaration) member).getName())) {
                constructors.add((OCFunctionDeclaration) member);
            }
        }
        return constructors;
    }

    @Override
    public OCStructSymbol getSymbol() {
        return new OCStructSymbol(this, OCSymbolKind.STRUCT);
    }
}
