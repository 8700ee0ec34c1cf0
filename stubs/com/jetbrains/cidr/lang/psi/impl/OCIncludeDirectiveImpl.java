/*
 * Stand-in for the C/C++ language plug-in's PSI class OCIncludeDirectiveImpl; in the host also the OpenHarmony C/C++
 * plug-in's preprocessor directive (resolving to the included file), which the completion's cross-file context reads.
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
 * The include path is the text after the opening quote or angle bracket, up to its closer. With no
 * closer it runs to the end, trimmed. No opener gives an empty path and no reference.
 */
public class OCIncludeDirectiveImpl extends OCElementBase implements OCIncludeDirective,
    com.huawei.ideacpp.psi.CPPPpDirective {
    public OCIncludeDirectiveImpl(ASTNode node) {
        super(node);
    }

    @Override
    public String getReferenceText() {
        String text = getText();
        int open = Math.max(text.indexOf('"'), text.indexOf('<'));
        if (open < 0) {
            return "";
        }
        char close = text.charAt(open) == '"' ? '"' : '>';
        int end = text.indexOf(close, open + 1);
        return end < 0 ? text.substring(open + 1).trim() : text.substring(open + 1, end);
    }

    @Override
    public PsiFile getIncludedFile() {
        return OCResolver.findInclude(getContainingFile(), getReferenceText());
    }

    @Override
    public PsiReference getReference() {
        String name = getReferenceText();
        int start = getText().indexOf(name);
        if (name.isEmpty() || start < 0) {
            return null;
        }
        return new PsiReferenceBase<PsiElement>(this, TextRange.from(start, name.length())) {
            @Override
            public PsiElement resolve() {
                return getIncludedFile();
            }
        };
    }
}
