/*
 * Stand-in for the C/C++ language plug-in's PSI class OCMacroCallImpl.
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
 * Expansion is textual: each parameter in the define's substitution is replaced, as a whole word,
 * by the matching argument's text. So SQ(a) under #define SQ(x) x*x gives a*a. An unresolved macro
 * gives the call's own text.
 */
public class OCMacroCallImpl extends OCElementBase implements OCMacroCall {
    public OCMacroCallImpl(ASTNode node) {
        super(node);
    }

    @Override
    public OCReferenceElement getMacroReferenceElement() {
        return child(OCReferenceElement.class);
    }

    @Override
    public List<OCMacroCallArgument> getArguments() {
        return children(OCMacroCallArgument.class);
    }

    @Override
    public String getName() {
        OCReferenceElement reference = getMacroReferenceElement();
        return reference == null ? null : reference.getName();
    }

    @Override
    public String getReplacementText() {
        OCReferenceElement reference = getMacroReferenceElement();
        PsiElement target = reference == null ? null : reference.resolve();
        if (!(target instanceof OCDefineDirective)) {
            return getText();
        }
        OCDefineDirective define = (OCDefineDirective) target;
        String result = define.getSubstitution();
        List<String> parameters = define.getParameterNames();
        List<OCMacroCallArgument> arguments = getArguments();
        for (int i = 0; i < parameters.size() && i < arguments.size(); i++) {
            result = result.replaceAll("\\b" + java.util.regex.Pattern.quote(parameters.get(i)) + "\\b",
                java.util.regex.Matcher.quoteReplacement(arguments.get(i).getText()));
        }
        return result;
    }

    @Override
    public PsiReference getReference() {
        OCReferenceElement reference = getMacroReferenceElement();
        return reference == null ? null : reference.getReference();
    }
}
