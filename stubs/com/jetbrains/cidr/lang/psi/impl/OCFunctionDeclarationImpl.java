/*
 * Stand-in for the C/C++ language plug-in's PSI class OCFunctionDeclarationImpl; in the host also the OpenHarmony
 * C/C++ plug-in's simple declaration (with its namespace path), which the completion's cross-file context reads.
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
 * Return types come from text: the type element with specifiers such as static or virtual
 * stripped, void when it is absent, plus the declarator's leading * and &. A declaration with no
 * declarator that follows a macro call is taken as a test macro's body. Its header is then that
 * macro call, and its name identifier is a new, unattached TestBody leaf. getNamespace lists
 * enclosing namespaces outermost first, so b nested in a gives a::b.
 */
public class OCFunctionDeclarationImpl extends OCElementBase implements OCFunctionDeclaration,
    com.huawei.ideacpp.psi.CPPSimpleDeclaration {
    public OCFunctionDeclarationImpl(ASTNode node) {
        super(node);
    }

    @Override
    public OCDeclarator getDeclarator() {
        return child(OCDeclarator.class);
    }

    @Override
    public OCParameterList getParameterList() {
        OCDeclarator declarator = getDeclarator();
        return declarator == null ? null : declarator.getParameterList();
    }

    @Override
    public OCTypeElement getReturnTypeElement() {
        return child(OCTypeElement.class);
    }

    @Override
    public OCType getReturnType() {
        OCTypeElement typeElement = getReturnTypeElement();
        String type = typeElement == null ? "void" : typeElement.getText()
            .replaceAll("\\b(static|virtual|inline|explicit|extern|constexpr|friend)\\b", "").trim();
        OCDeclarator declarator = getDeclarator();
        String pointer = declarator == null ? "" : declarator.getText().replaceAll("^([*&\\s]*).*$", "$1")
            .replaceAll("\\s", "");
        return OCType.of(type + pointer, this);
    }

    @Override
    public OCElementsRange getHeaderRange() {
        PsiElement macro = com.intellij.psi.util.PsiTreeUtil.skipWhitespacesAndCommentsBackward(this);
        if (getDeclarator() == null && macro instanceof com.jetbrains.cidr.lang.psi.OCMacroCall) {
            return new OCElementsRange(macro, macro); // the body of a test macro: the macro call is its header
        }
        PsiElement first = getFirstChild();
        PsiElement last = first;
        for (PsiElement child = first; child != null; child = child.getNextSibling()) {
            if (child instanceof OCBlockStatement || child.getText().equals(";")) {
                break;
            }
            if (!(child instanceof com.intellij.psi.PsiWhiteSpace) && !(child instanceof com.intellij.psi.PsiComment)) {
                last = child;
            }
        }
        return first == null ? null : new OCElementsRange(first, last);
    }

    @Override
    public String getName() {
        OCDeclarator declarator = getDeclarator();
        return declarator == null ? null : declarator.getName();
    }

    @Override
    public PsiElement getNameIdentifier() {
        OCDeclarator declarator = getDeclarator();
        if (declarator == null
            && com.intellij.psi.util.PsiTreeUtil.skipWhitespacesAndCommentsBackward(this) instanceof OCMacroCall) {
            // the body of a test macro: the function its expansion defines is named TestBody
            return new com.intellij.psi.impl.source.tree.LeafPsiElement(
                com.jetbrains.cidr.lang.parser.OCTokenTypes.IDENTIFIER, "TestBody");
        }
        return declarator instanceof OCDeclaratorImpl ? ((OCDeclaratorImpl) declarator).getNameIdentifier() : null;
    }

    @Override
    public String getSymbolName() {
        return getName();
    }

    @Override
    public OCFunctionSymbol getSymbol() {
        OCDeclarator declarator = getDeclarator();
        return declarator == null ? null : (OCFunctionSymbol) declarator.getSymbol();
    }

    /** As the OpenHarmony C/C++ plug-in's declaration: the names of the enclosing namespaces. */
    public com.huawei.ideacpp.psi.query.Namespace getNamespace() {
        List<String> names = new ArrayList<>();
        for (PsiElement parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof OCCppNamespace) {
                names.add(0, ((OCCppNamespace) parent).getName());
            }
        }
        return new com.huawei.ideacpp.psi.query.Namespace() {
            @Override
            public int size() {
                return names.size();
            }

            @Override
            public String getFullName() {
                return String.join("::", names);
            }
        };
    }
}
