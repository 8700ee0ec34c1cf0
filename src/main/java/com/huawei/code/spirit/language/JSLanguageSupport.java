package com.huawei.code.spirit.language;

import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.ES6ClassExpression;
import com.intellij.psi.PsiElement;

/**
 * Recognizes JavaScript functions and classes from a single PSI element by comparing element type
 * names as strings, case-insensitively, so it needs no JavaScript-specific PSI types for
 * functions.
 */
public class JSLanguageSupport {

    // Matches a function keyword in a function expression, a function declaration's name,
    // or a variable whose value is a function expression.
    public static boolean isJsMethod(PsiElement psiElement) {
        // Each branch tests a different element: keyword and identifier are judged by their
        // parent, a variable by its last child. Only the variable branch calls getLastChild, which
        // is null for a leaf.
        return (psiElement.getNode().getElementType().toString().equalsIgnoreCase("JS:FUNCTION_KEYWORD")
                && psiElement.getParent().getNode().getElementType().toString().equalsIgnoreCase("JS:FUNCTION_EXPRESSION"))
                ||
                (psiElement.getNode().getElementType().toString().equalsIgnoreCase("JS:IDENTIFIER")
                        && psiElement.getParent().getNode().getElementType().toString().equalsIgnoreCase("JS:FUNCTION_DECLARATION"))
                ||
                (psiElement.getNode().getElementType().toString().equalsIgnoreCase("JS:VARIABLE")
                        && psiElement.getLastChild().getNode().getElementType().toString().equalsIgnoreCase("JS:FUNCTION_EXPRESSION"));
    }

    // Matches the class keyword of an ES6 class declaration or class expression.
    public static boolean isJsClass(PsiElement psiElement) {
        // Both class declarations and class expressions count, so a class assigned to a variable
        // is matched too.
        return (psiElement.getNode().getElementType().toString().equalsIgnoreCase("JS:CLASS_KEYWORD")
                && (psiElement.getParent() instanceof ES6ClassExpression || psiElement.getParent() instanceof ES6Class));
    }
}
