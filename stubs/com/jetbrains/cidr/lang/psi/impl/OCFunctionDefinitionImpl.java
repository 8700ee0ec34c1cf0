/*
 * Stand-in for the C/C++ language plug-in's PSI class OCFunctionDefinitionImpl; in the host also the OpenHarmony C/C++
 * plug-in's function definition (its body), which the completion's request filter reads.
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

public class OCFunctionDefinitionImpl extends OCFunctionDeclarationImpl implements OCFunctionDefinition,
    com.huawei.ideacpp.psi.CPPFunctionDefinition {
    public OCFunctionDefinitionImpl(ASTNode node) {
        super(node);
    }

    @Override
    public OCBlockStatement getBody() {
        return child(OCBlockStatement.class);
    }

    /** As the OpenHarmony C/C++ plug-in's function definition: its body. */
    @Override
    public com.huawei.ideacpp.psi.CPPCompoundStatement getCompoundStatement() {
        return getBody();
    }

    @Override
    public com.huawei.ideacpp.psi.CPPFunctionDeclarator getFunctionDeclarator() {
        throw new UnsupportedOperationException("the function declarator is not supported by the C/C++ stand-in");
    }
}
