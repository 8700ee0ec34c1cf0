/*
 * Part of the C/C++ language stand-in: the smaller PSI classes of the tree (directives, namespaces, declarations,
 * statements and expressions that need no members of their own beyond their interface) and tree helpers.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.*;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DefineDirective matches its whole text against one regular expression on each call, with
 * backslash-newline continuations joined first. Text that does not match gives a null name, an
 * empty substitution and no parameters. For #define SQ(x) x*x the name is SQ, the parameters are
 * [x] and the substitution is x*x. Most of the nested classes have no members beyond their
 * constructor.
 */
public final class OCElements {
    private static final Pattern DEFINE = Pattern.compile("#\\s*define\\s+(\\w+)(\\(([^)]*)\\))?\\s*(.*)", Pattern.DOTALL);

    private OCElements() {
    }

    static <T extends PsiElement> T childOf(PsiElement parent, Class<T> type) {
        return PsiTreeUtil.getChildOfType(parent, type);
    }

    static <T extends PsiElement> List<T> childrenOf(PsiElement parent, Class<T> type) {
        return new ArrayList<>(PsiTreeUtil.getChildrenOfTypeAsList(parent, type));
    }

    /** #define NAME(params) substitution */
    public static class DefineDirective extends OCElementBase implements OCDefineDirective {
        public DefineDirective(ASTNode node) {
            super(node);
        }

        private Matcher matcher() {
            Matcher m = DEFINE.matcher(getText().replace("\\\n", " "));
            return m.matches() ? m : null;
        }

        @Override
        public String getName() {
            Matcher m = matcher();
            return m == null ? null : m.group(1);
        }

        @Override
        public String getSubstitution() {
            Matcher m = matcher();
            return m == null ? "" : m.group(4).trim();
        }

        @Override
        public List<String> getParameterNames() {
            Matcher m = matcher();
            if (m == null || m.group(3) == null || m.group(3).isBlank()) {
                return new ArrayList<>();
            }
            return Arrays.stream(m.group(3).split(",")).map(String::trim).toList();
        }
    }

    public static class Namespace extends OCElementBase implements OCCppNamespace {
        public Namespace(ASTNode node) {
            super(node);
        }

        @Override
        public String getName() {
            for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
                if (child.getText().equals("{")) {
                    break;
                }
                if (child.getElementType() == com.jetbrains.cidr.lang.parser.OCTokenTypes.IDENTIFIER) {
                    return child.getText();
                }
            }
            return null;
        }

        @Override
        public OCSymbol getSymbol() {
            return new OCStructSymbol(this, OCSymbolKind.NAMESPACE);
        }
    }

    public static class Declaration extends OCElementBase implements OCDeclaration {
        public Declaration(ASTNode node) {
            super(node);
        }
    }

    public static class ParameterList extends OCElementBase implements OCParameterList,
        com.huawei.ideacpp.psi.CPPParametersAndQualifiers {
        public ParameterList(ASTNode node) {
            super(node);
        }

        @Override
        public List<OCDeclarator> getParameters() {
            List<OCDeclarator> parameters = new ArrayList<>();
            for (OCDeclaration parameter : children(OCDeclaration.class)) {
                OCDeclarator declarator = childOf(parameter, OCDeclarator.class);
                if (declarator != null) {
                    parameters.add(declarator);
                }
            }
            return parameters;
        }
    }

    public static class TemplateArgumentList extends OCElementBase implements OCTemplateArgumentList {
        public TemplateArgumentList(ASTNode node) {
            super(node);
        }
    }

    public static class ForeachStatement extends OCElementBase implements OCForeachStatement {
        public ForeachStatement(ASTNode node) {
            super(node);
        }
    }

    public static class DoWhileStatement extends OCElementBase implements OCDoWhileStatement {
        public DoWhileStatement(ASTNode node) {
            super(node);
        }
    }

    public static class ReturnStatement extends OCElementBase implements OCReturnStatement {
        public ReturnStatement(ASTNode node) {
            super(node);
        }
    }

    public static class Statement extends OCElementBase implements OCStatement {
        public Statement(ASTNode node) {
            super(node);
        }
    }

    public static class AssignmentExpression extends OCElementBase implements OCAssignmentExpression {
        public AssignmentExpression(ASTNode node) {
            super(node);
        }
    }

    public static class BinaryExpression extends OCElementBase implements OCBinaryExpression {
        public BinaryExpression(ASTNode node) {
            super(node);
        }
    }

    public static class LiteralExpression extends OCElementBase implements OCLiteralExpression {
        public LiteralExpression(ASTNode node) {
            super(node);
        }
    }

    public static class LambdaExpression extends OCElementBase implements OCLambdaExpression {
        public LambdaExpression(ASTNode node) {
            super(node);
        }

        @Override
        public OCParameterList getParameterList() {
            return child(OCParameterList.class);
        }

        @Override
        public OCBlockStatement getBody() {
            return child(OCBlockStatement.class);
        }
    }
}
