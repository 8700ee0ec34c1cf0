/*
 * Stand-in for the Python plug-in's PSI element PyFunction.
 */
package com.jetbrains.python.psi;

import com.intellij.psi.PsiNameIdentifierOwner;

public interface PyFunction extends PyElement, PsiNameIdentifierOwner {
    PyDecoratorList getDecoratorList();

    /** The class whose body defines the function, null for a top-level or nested function. */
    PyClass getContainingClass();

    /** The function's docstring, parsed: here its text. */
    default StructuredDocString getStructuredDocString() {
        PyStringLiteralExpression doc = getDocStringExpression();
        return doc == null ? null : doc::getStringValue;
    }

    /** The function's docstring: its first string literal. */
    default PyStringLiteralExpression getDocStringExpression() {
        PyStringLiteralExpression doc = com.intellij.psi.util.PsiTreeUtil.findChildOfType(this,
            PyStringLiteralExpression.class);
        return doc == null || com.intellij.psi.util.PsiTreeUtil.getParentOfType(doc, PyFunction.class) != this ? null
            : doc;
    }
}
