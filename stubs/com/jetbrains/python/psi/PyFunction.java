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
        // The summary here is the whole docstring text, unlike the plug-in's.
        PyStringLiteralExpression doc = getDocStringExpression();
        return doc == null ? null : doc::getStringValue;
    }

    /** The function's docstring: the string literal that is the first statement of its body. */
    default PyStringLiteralExpression getDocStringExpression() {
        return com.jetbrains.python.psi.impl.PyElements.docString(this);
    }
}
