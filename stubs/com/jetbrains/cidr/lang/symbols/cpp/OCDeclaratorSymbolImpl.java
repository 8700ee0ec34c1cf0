/*
 * Stand-in for the C/C++ language plug-in's declarator symbol: name, kind, type and visibility read from the
 * declarator and the access section of its class (class members default to private, struct members to public).
 */
package com.jetbrains.cidr.lang.symbols.cpp;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.OCVisibility;
import com.jetbrains.cidr.lang.types.OCType;

import java.util.Objects;

public class OCDeclaratorSymbolImpl implements OCDeclaratorSymbol {
    protected final OCDeclarator declarator;

    private final OCSymbolKind kind;

    public OCDeclaratorSymbolImpl(OCDeclarator declarator, OCSymbolKind kind) {
        this.declarator = declarator;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return declarator.getName();
    }

    @Override
    public OCSymbolKind getKind() {
        return kind;
    }

    @Override
    public OCType getType() {
        return declarator.getType();
    }

    /** The declaration holding the declarator (a function declaration, a field or variable declaration). */
    protected PsiElement declaration() {
        return declarator.getParent();
    }

    @Override
    public OCVisibility getVisibility() {
        PsiElement declaration = declaration();
        PsiElement struct = declaration == null ? null : declaration.getParent();
        if (!(struct instanceof OCStruct)) {
            return OCVisibility.PUBLIC;
        }
        for (PsiElement e = declaration.getPrevSibling(); e != null; e = e.getPrevSibling()) {
            if (e.getNode().getElementType() == OCTokenTypes.ACCESS_SPECIFIER) {
                return OCVisibility.valueOf(e.getFirstChild().getText().toUpperCase(java.util.Locale.ROOT));
            }
        }
        return struct.getText().trim().startsWith("class") ? OCVisibility.PRIVATE : OCVisibility.PUBLIC;
    }

    @Override
    public OCSymbolWithQualifiedName getParent() {
        PsiElement declaration = declaration();
        PsiElement struct = declaration == null ? null : declaration.getParent();
        return struct instanceof OCStruct ? ((OCStruct) struct).getSymbol() : null;
    }

    public boolean isStatic() {
        return declaration() != null && declaration().getText().matches("(?s)^(template\\s*<[^>]*>\\s*)?(\\w+\\s+)*static\\b.*");
    }

    @Override
    public PsiElement locateDefinition(Project project) {
        return declarator;
    }

    @Override
    public String getSignature(Project project) {
        PsiElement declaration = declaration();
        StringBuilder text = new StringBuilder();
        for (PsiElement child = declaration == null ? null : declaration.getFirstChild(); child != null;
            child = child.getNextSibling()) {
            if (child instanceof com.jetbrains.cidr.lang.psi.OCBlockStatement || child.getText().equals(";")) {
                break;
            }
            text.append(child instanceof PsiWhiteSpace ? " " : child.getText());
        }
        return text.toString().replaceAll("\\s+", " ").trim();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OCDeclaratorSymbolImpl && ((OCDeclaratorSymbolImpl) o).declarator.equals(declarator);
    }

    @Override
    public int hashCode() {
        return Objects.hash(declarator);
    }

    @Override
    public String toString() {
        return kind + " " + getName();
    }
}
