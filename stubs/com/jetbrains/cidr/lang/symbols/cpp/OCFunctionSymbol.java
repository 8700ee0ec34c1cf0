/*
 * Stand-in for the C/C++ language plug-in's function symbol: read from the function's declaration.
 */
package com.jetbrains.cidr.lang.symbols.cpp;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCParameterList;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.psi.impl.OCResolver;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.types.OCType;

import java.util.ArrayList;
import java.util.List;

public class OCFunctionSymbol extends OCDeclaratorSymbolImpl {
    public OCFunctionSymbol(OCDeclarator declarator) {
        super(declarator, kindOf(declarator));
    }

    private static OCSymbolKind kindOf(OCDeclarator declarator) {
        String name = declarator.getName();
        OCStruct struct = PsiTreeUtil.getParentOfType(declarator, OCStruct.class);
        String text = declarator.getText();
        // Any '~' counts, so operator~ also comes out a destructor here, though C++ makes it an
        // ordinary operator function.
        if (text.contains("~")) {
            return OCSymbolKind.DESTRUCTOR;
        }
        String qualifier = text.contains("::") ? text.substring(0, text.lastIndexOf("::")).replaceAll(".*::", "").trim()
            : null;
        if (name != null && (struct != null && name.equals(struct.getName()) || name.equals(qualifier))) {
            return OCSymbolKind.CONSTRUCTOR;
        }
        return declarator.getParent() instanceof OCFunctionDefinition ? OCSymbolKind.FUNCTION_DECLARATION
            : OCSymbolKind.FUNCTION_PREDECLARATION;
    }

    public OCType getReturnType() {
        return ((OCFunctionDeclaration) declaration()).getReturnType();
    }

    /** The parameter list as written, e.g. "(int a, int b)". */
    public String getParametersSignature(Project project) {
        OCParameterList list = declarator.getParameterList();
        return list == null ? "()" : list.getText().replaceAll("\\s+", " ");
    }

    public boolean isVirtual() {
        return declaration().getText().matches("(?s)^(\\w+\\s+)*virtual\\b.*");
    }

    public boolean isTemplateSymbol() {
        return declaration().getText().startsWith("template");
    }

    /** The template's parameters, e.g. [T] for template <typename T>. */
    public List<OCType> getTemplateParameters() {
        List<OCType> names = new ArrayList<>();
        String text = declaration().getText();
        if (text.startsWith("template") && text.indexOf('>') > 0) {
            for (String part : text.substring(text.indexOf('<') + 1, text.indexOf('>')).split(",")) {
                String[] words = part.trim().split("\\s+");
                // With a default, as in T = int, this takes the last word, int, not the parameter
                // name T.
                names.add(OCType.of(words[words.length - 1], declarator));
            }
        }
        return names;
    }

    /** The function's definition (with a body): the declaration itself, or one in the visible files. */
    public OCFunctionDeclaration locateFunctionDefinition(Project project) {
        if (declaration() instanceof OCFunctionDefinition) {
            return (OCFunctionDefinition) declaration();
        }
        for (var file : OCResolver.visibleFiles(declarator.getContainingFile())) {
            for (OCFunctionDefinition definition : PsiTreeUtil.findChildrenOfType(file, OCFunctionDefinition.class)) {
                if (getName() != null && getName().equals(definition.getName())) {
                    return definition;
                }
            }
        }
        return null;
    }

    @Override
    public PsiElement locateDefinition(Project project) {
        return declarator;
    }
}
