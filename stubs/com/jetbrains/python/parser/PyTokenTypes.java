/*
 * Stand-in for the Python plug-in's token and node types; each node type creates its PSI class.
 */
package com.jetbrains.python.parser;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.jetbrains.python.PythonLanguage;
import com.jetbrains.python.psi.impl.PyElements;

import java.util.function.Function;

/**
 * Defines the Python language's element types: plain token types, and node types that each carry a
 * factory, so createElement turns a parsed node into the matching PSI class from PyElements.
 */
public final class PyTokenTypes {
    public static final IFileElementType FILE = new IFileElementType("PY_FILE", PythonLanguage.INSTANCE);

    public static final IElementType IDENTIFIER = new IElementType("IDENTIFIER", PythonLanguage.INSTANCE);
    public static final IElementType KEYWORD = new IElementType("KEYWORD", PythonLanguage.INSTANCE);
    public static final IElementType NUMBER = new IElementType("NUMBER", PythonLanguage.INSTANCE);
    public static final IElementType STRING = new IElementType("STRING", PythonLanguage.INSTANCE);
    public static final IElementType OPERATOR = new IElementType("OPERATOR", PythonLanguage.INSTANCE);
    public static final IElementType COMMENT = new IElementType("COMMENT", PythonLanguage.INSTANCE);

    public static final IElementType CLASS = new PyElementType("CLASS", PyElements.PyClassImpl::new);
    public static final IElementType FUNCTION = new PyElementType("FUNCTION", PyElements.PyFunctionImpl::new);
    public static final IElementType DECORATOR_LIST = new PyElementType("DECORATOR_LIST", PyElements.PyDecoratorListImpl::new);
    public static final IElementType DECORATOR = new PyElementType("DECORATOR", PyElements.PyDecoratorImpl::new);
    public static final IElementType PARAMETER_LIST = new PyElementType("PARAMETER_LIST", PyElements.PyElementImpl::new);
    public static final IElementType STATEMENT_LIST = new PyElementType("STATEMENT_LIST", PyElements.PyElementImpl::new);
    public static final IElementType IMPORT = new PyElementType("IMPORT", PyElements.PyImportStatementImpl::new);
    public static final IElementType IMPORT_ELEMENT = new PyElementType("IMPORT_ELEMENT", PyElements.PyImportElementImpl::new);
    public static final IElementType REFERENCE = new PyElementType("REFERENCE", PyElements.PyReferenceExpressionImpl::new);
    public static final IElementType STRING_LITERAL = new PyElementType("STRING_LITERAL", PyElements.PyStringLiteralExpressionImpl::new);
    public static final IElementType TARGET = new PyElementType("TARGET", PyElements.PyTargetExpressionImpl::new);
    public static final IElementType EXPRESSION = new PyElementType("EXPRESSION", PyElements.PyExpressionImpl::new);
    public static final IElementType STATEMENT = new PyElementType("STATEMENT", PyElements.PyElementImpl::new);

    private PyTokenTypes() {
    }

    /** A node type that makes its PSI class. */
    public static final class PyElementType extends IElementType {
        private final Function<ASTNode, PsiElement> factory;

        PyElementType(String name, Function<ASTNode, PsiElement> factory) {
            super(name, PythonLanguage.INSTANCE);
            this.factory = factory;
        }

        /**
         * Builds the node's PSI element by handing the node to the factory passed at construction.
         */
        public PsiElement createElement(ASTNode node) {
            return factory.apply(node);
        }
    }
}
