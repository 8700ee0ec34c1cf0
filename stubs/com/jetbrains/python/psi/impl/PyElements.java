/*
 * Part of the Python language stand-in: the PSI classes of the tree built by PyParser.
 */
package com.jetbrains.python.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.python.parser.PyTokenTypes;
import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyDecorator;
import com.jetbrains.python.psi.PyDecoratorList;
import com.jetbrains.python.psi.PyElement;
import com.jetbrains.python.psi.PyFunction;
import com.jetbrains.python.psi.PyImportElement;

import java.util.ArrayList;
import java.util.List;

public final class PyElements {
    private PyElements() {
    }

    /** Any node of the tree. */
    public static class PyElementImpl extends ASTWrapperPsiElement implements PyElement {
        public PyElementImpl(ASTNode node) {
            super(node);
        }

        /** The first identifier among the node's own tokens. */
        public PsiElement getNameIdentifier() {
            for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
                if (child.getElementType() == PyTokenTypes.IDENTIFIER) {
                    return child.getPsi();
                }
            }
            return null;
        }

        @Override
        public String getName() {
            PsiElement identifier = getNameIdentifier();
            return identifier == null ? null : identifier.getText();
        }

        public PsiElement setName(String name) {
            throw new UnsupportedOperationException("rename is not supported by the Python stand-in");
        }

        /** The functions defined directly in the node's block. */
        protected List<PyFunction> blockFunctions() {
            List<PyFunction> functions = new ArrayList<>();
            PsiElement body = getNode().findChildByType(PyTokenTypes.STATEMENT_LIST) == null ? null
                : getNode().findChildByType(PyTokenTypes.STATEMENT_LIST).getPsi();
            if (body != null) {
                functions.addAll(PsiTreeUtil.getChildrenOfTypeAsList(body, PyFunction.class));
            }
            return functions;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName().replace("Impl", "");
        }
    }

    public static class PyClassImpl extends PyElementImpl implements PyClass {
        public PyClassImpl(ASTNode node) {
            super(node);
        }

        @Override
        public PyFunction[] getMethods() {
            return blockFunctions().toArray(new PyFunction[0]);
        }

        /** Statements added to a class go into its body. */
        @Override
        public PsiElement add(PsiElement element) {
            ASTNode body = getNode().findChildByType(PyTokenTypes.STATEMENT_LIST);
            return body == null ? super.add(element) : body.getPsi().add(element);
        }
    }

    public static class PyFunctionImpl extends PyElementImpl implements PyFunction {
        public PyFunctionImpl(ASTNode node) {
            super(node);
        }

        @Override
        public PyDecoratorList getDecoratorList() {
            return PsiTreeUtil.getChildOfType(this, PyDecoratorList.class);
        }

        @Override
        public PyClass getContainingClass() {
            PsiElement parent = getParent();
            return parent != null && parent.getParent() instanceof PyClass ? (PyClass) parent.getParent() : null;
        }
    }

    public static class PyDecoratorListImpl extends PyElementImpl implements PyDecoratorList {
        public PyDecoratorListImpl(ASTNode node) {
            super(node);
        }

        @Override
        public PyDecorator[] getDecorators() {
            return PsiTreeUtil.getChildrenOfTypeAsList(this, PyDecorator.class).toArray(new PyDecorator[0]);
        }

        @Override
        public PyDecorator findDecorator(String name) {
            for (PyDecorator decorator : getDecorators()) {
                String decoratorName = decorator.getName();
                if (decoratorName != null && (decoratorName.equals(name) || decoratorName.endsWith("." + name))) {
                    return decorator;
                }
            }
            return null;
        }
    }

    public static class PyDecoratorImpl extends PyElementImpl implements PyDecorator {
        public PyDecoratorImpl(ASTNode node) {
            super(node);
        }

        /** The dotted name after '@'. */
        @Override
        public String getName() {
            String text = getText().substring(1).trim();
            int end = 0;
            while (end < text.length() && (Character.isJavaIdentifierPart(text.charAt(end)) || text.charAt(end) == '.')) {
                end++;
            }
            return text.substring(0, end);
        }
    }

    public static class PyImportStatementImpl extends PyElementImpl implements PyImportElement {
        public PyImportStatementImpl(ASTNode node) {
            super(node);
        }
    }
}
