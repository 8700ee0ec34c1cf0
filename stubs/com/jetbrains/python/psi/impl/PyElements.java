/*
 * Part of the Python language stand-in: the PSI classes of the tree built by PyParser; a reference expression
 * resolves to a class or function of its file, else to what an import of its file names (the module's file found
 * from the file's folder up to the project's); a class's or function's docstring is the string literal that is the
 * first statement of its block.
 */
package com.jetbrains.python.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.python.parser.PyTokenTypes;
import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyDecorator;
import com.jetbrains.python.psi.PyDecoratorList;
import com.jetbrains.python.psi.PyElement;
import com.jetbrains.python.psi.PyExpression;
import com.jetbrains.python.psi.PyFunction;
import com.jetbrains.python.psi.PyImportElement;
import com.jetbrains.python.psi.PyImportStatementBase;
import com.jetbrains.python.psi.PyReferenceExpression;
import com.jetbrains.python.psi.PyStringLiteralExpression;
import com.jetbrains.python.psi.PyTargetExpression;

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
            // Rename always throws in this stub, unlike the Python plug-in, where classes,
            // functions and targets can be renamed.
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

    public static class PyImportStatementImpl extends PyElementImpl implements PyImportStatementBase {
        public PyImportStatementImpl(ASTNode node) {
            super(node);
        }
    }

    /** One imported name: NAME, a.b.c or NAME as ALIAS. */
    public static class PyImportElementImpl extends PyElementImpl implements PyImportElement {
        public PyImportElementImpl(ASTNode node) {
            super(node);
        }

        private boolean isFrom() {
            return getParent().getText().startsWith("from");
        }

        /** The name the import binds in its file: the alias, the imported name, or a module's first part. */
        String boundName() {
            String[] parts = getText().split("\\s+as\\s+");
            return parts.length > 1 ? parts[1].trim() : isFrom() ? parts[0].trim() : parts[0].split("\\.")[0].trim();
        }

        /** The class or function (else the module's file) a from-import names; the module a plain import names. */
        PsiElement target() {
            String name = getText().split("\\s+as\\s+")[0].replaceAll("\\s", "");
            if (!isFrom()) {
                return module(getContainingFile(), getText().contains(" as ") ? name : name.split("\\.")[0]);
            }
            String statement = getParent().getText();
            String from = statement.substring(4, statement.indexOf("import")).replaceAll("\\s", "");
            PsiFile module = module(getContainingFile(), from);
            PsiElement definition = module == null ? null : definition(module, name);
            return definition != null ? definition : module(getContainingFile(), from + (from.endsWith(".") ? "" : ".") + name);
        }
    }

    /** A name, or NAME.NAME whose first child is its qualifier. */
    public static class PyReferenceExpressionImpl extends PyElementImpl implements PyReferenceExpression {
        public PyReferenceExpressionImpl(ASTNode node) {
            super(node);
        }

        @Override
        public PsiReference getReference() {
            return new PsiReferenceBase<PsiElement>(this, com.intellij.openapi.util.TextRange.from(0, getTextLength())) {
                @Override
                public PsiElement resolve() {
                    return resolveName();
                }
            };
        }

        private PsiElement resolveName() {
            String name = getName();
            if (name == null) {
                return null;
            }
            PyReferenceExpressionImpl qualifier = PsiTreeUtil.getChildOfType(this, PyReferenceExpressionImpl.class);
            if (qualifier != null) {
                PsiElement module = qualifier.resolveName();
                return module instanceof PsiFile ? definition((PsiFile) module, name) : null;
            }
            // Only top-level classes and functions of the file and imported names resolve in this
            // stub, unlike the plug-in, which also resolves local names, parameters and builtins.
            PsiElement definition = definition(getContainingFile(), name);
            if (definition != null) {
                return definition;
            }
            for (PyImportElementImpl element : PsiTreeUtil.findChildrenOfType(getContainingFile(),
                PyImportElementImpl.class)) {
                if (name.equals(element.boundName())) {
                    return element.target();
                }
            }
            return null;
        }
    }

    /** The name assigned by NAME = value. */
    public static class PyTargetExpressionImpl extends PyElementImpl implements PyTargetExpression {
        public PyTargetExpressionImpl(ASTNode node) {
            super(node);
        }
    }

    /** An assigned value or a class's base. */
    public static class PyExpressionImpl extends PyElementImpl implements PyExpression {
        public PyExpressionImpl(ASTNode node) {
            super(node);
        }
    }

    /** One string or adjacent strings. */
    public static class PyStringLiteralExpressionImpl extends PyElementImpl implements PyStringLiteralExpression {
        public PyStringLiteralExpressionImpl(ASTNode node) {
            super(node);
        }

        /** The strings' contents without prefixes and quotes, joined. */
        @Override
        public String getStringValue() {
            StringBuilder value = new StringBuilder();
            for (ASTNode child : getNode().getChildren(TokenSet.create(PyTokenTypes.STRING))) {
                // Escape sequences stay as written in this stub, unlike the plug-in, whose
                // getStringValue decodes them in non-raw strings.
                String text = child.getText().replaceFirst("^[A-Za-z]*", "");
                int quotes = text.startsWith("\"\"\"") || text.startsWith("'''") ? 3 : 1;
                value.append(text, Math.min(quotes, text.length()), Math.max(quotes, text.length() - quotes));
            }
            return value.toString();
        }
    }

    /** A docstring: the string literal that is the first statement of the class's or function's block. */
    public static PyStringLiteralExpression docString(PsiElement owner) {
        ASTNode body = owner.getNode().findChildByType(PyTokenTypes.STATEMENT_LIST);
        PsiElement first = body == null || body.getFirstChildNode() == null ? null : body.getFirstChildNode().getPsi();
        return first != null && first.getFirstChild() instanceof PyStringLiteralExpression
            && first.getFirstChild() == first.getLastChild() ? (PyStringLiteralExpression) first.getFirstChild() : null;
    }

    /** The top-level class or function of that name in the file. */
    static PsiElement definition(PsiFile file, String name) {
        for (PsiElement child : file.getChildren()) {
            if ((child instanceof PyClass || child instanceof PyFunction) && name.equals(((PyElementImpl) child).getName())) {
                return child;
            }
        }
        return null;
    }

    /**
     * The file of a dotted module (a/b.py or a/b/__init__.py): relative (leading dots) from the file's folder, else
     * in the file's folder or one above it up to the project's folder.
     */
    static PsiFile module(PsiFile file, String dotted) {
        // Modules are found here only by walking folders, not on the interpreter's paths and
        // source roots as in the plug-in.
        VirtualFile folder = file.getOriginalFile().getVirtualFile() == null ? null
            : file.getOriginalFile().getVirtualFile().getParent();
        int dots = 0;
        while (dots < dotted.length() && dotted.charAt(dots) == '.') {
            dots++;
        }
        for (int up = 1; up < dots && folder != null; up++) {
            folder = folder.getParent();
        }
        String path = dotted.substring(dots).replace('.', '/');
        String base = file.getProject().getBasePath();
        for (; folder != null; folder = dots > 0 ? null : folder.getParent()) {
            VirtualFile found = path.isEmpty() ? folder.findChild("__init__.py") : folder.findFileByRelativePath(path + ".py");
            if (found == null && !path.isEmpty()) {
                found = folder.findFileByRelativePath(path + "/__init__.py");
            }
            if (found != null) {
                return PsiManager.getInstance(file.getProject()).findFile(found);
            }
            if (base == null || folder.getPath().equals(base) || !folder.getPath().startsWith(base)) {
                return null;
            }
        }
        return null;
    }
}
