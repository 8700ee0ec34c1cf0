package com.huawei.code.spirit.language;

import com.intellij.psi.PsiElement;

/**
 * Same checks as the JavaScript version, but against TypeScript element type names, which share
 * the "JS:" prefix.
 */
public class TSLanguageSupport {

    // Matches a function keyword in a function expression, a function's name,
    // or a variable whose value is a function expression.
    public static boolean isTsMethod(PsiElement psiElement) {
        // Plain JavaScript function type names never match here, so JavaScript and TypeScript
        // elements are handled by separate checks.
        return (psiElement.getNode().getElementType().toString().equalsIgnoreCase("JS:FUNCTION_KEYWORD")
                && psiElement.getParent().getNode().getElementType().toString().equalsIgnoreCase("JS:TYPESCRIPT_FUNCTION_EXPRESSION"))
                ||
                (psiElement.getNode().getElementType().toString().equalsIgnoreCase("JS:IDENTIFIER")
                        && psiElement.getParent().getNode().getElementType().toString().equalsIgnoreCase("JS:TYPESCRIPT_FUNCTION"))
                ||
                (psiElement.getNode().getElementType().toString().equalsIgnoreCase("JS:TYPESCRIPT_VARIABLE")
                        && psiElement.getLastChild().getNode().getElementType().toString().equalsIgnoreCase("JS:TYPESCRIPT_FUNCTION_EXPRESSION"));
    }

    // Matches the class keyword of a TypeScript class.
    public static boolean isTsClass(PsiElement psiElement) {
        // Matched by type name only; an ES6 class expression in TypeScript code matches only if
        // its parent reports this type.
        return (psiElement.getNode().getElementType().toString().equalsIgnoreCase("JS:CLASS_KEYWORD")
                && psiElement.getParent().getNode().getElementType().toString().equalsIgnoreCase("JS:TYPESCRIPT_CLASS"));
    }
}
