/*
 * Stand-in for the Python plug-in's PSI element PyClass.
 */
package com.jetbrains.python.psi;

import com.intellij.psi.PsiNameIdentifierOwner;

public interface PyClass extends PyElement, PsiNameIdentifierOwner {
    /** The functions defined directly in the class body. */
    PyFunction[] getMethods();

    /** The names assigned in the class body itself (not in its functions). */
    default java.util.List<PyTargetExpression> getClassAttributes() {
        return com.intellij.psi.util.PsiTreeUtil.findChildrenOfType(this, PyTargetExpression.class).stream()
            .filter(target -> com.intellij.psi.util.PsiTreeUtil.getParentOfType(target, PyClass.class) == this)
            .filter(target -> com.intellij.psi.util.PsiTreeUtil.getParentOfType(target, PyFunction.class, true,
                PyClass.class) == null)
            .collect(java.util.stream.Collectors.toList());
    }

    /** The class's docstring: the string literal that is the first statement of its body. */
    default String getDocStringValue() {
        PyStringLiteralExpression doc = com.jetbrains.python.psi.impl.PyElements.docString(this);
        return doc == null ? null : doc.getStringValue();
    }

    /** The expressions in the class's parentheses (its bases). */
    default PyExpression[] getSuperClassExpressions() {
        PyExpression[] children = com.intellij.psi.util.PsiTreeUtil.getChildrenOfType(this, PyExpression.class);
        return children == null ? new PyExpression[0] : children;
    }

    /** The classes defined in the class body. */
    default PyClass[] getNestedClasses() {
        return com.intellij.psi.util.PsiTreeUtil.findChildrenOfType(this, PyClass.class).stream()
            .filter(inner -> com.intellij.psi.util.PsiTreeUtil.getParentOfType(inner, PyClass.class) == this)
            .toArray(PyClass[]::new);
    }
}
