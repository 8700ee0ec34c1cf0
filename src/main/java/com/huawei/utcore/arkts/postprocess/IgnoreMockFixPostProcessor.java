/*
 * Rewrites calls such as `x.ignoreMock(...)` or `x.mockFunc(...)` in the generated test so that a
 * string-literal argument becomes a member expression: the argument list's first child text, a
 * dot, and the literal without quotes. postProcess walks three statement groups from the
 * ArkTsUTFile and collects the call expressions inside them. Each identifier in those calls goes
 * through dealWithIdentifier. For a matching identifier, getDownstreamSiblingNode from the
 * superclass finds the argument list and then the second argument. processSecondParam and
 * replaceIdentifier then build the new expression and swap it in with replace.
 */
package com.huawei.utcore.arkts.postprocess;

import com.google.common.collect.Sets;
import com.huawei.ace.language.JavaScriptChangeUtil;
import com.huawei.ace.language.psi.JavaScriptBlockStatement;
import com.huawei.ace.language.psi.JavaScriptCallExpression;
import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.huawei.ace.language.psi.impl.JavaScriptArgumentListImpl;
import com.huawei.ace.language.psi.impl.JavaScriptCallExpressionImpl;
import com.huawei.ace.language.psi.impl.JavaScriptExpressionStatementImpl;
import com.huawei.ace.language.psi.impl.JavaScriptIdentifierNameImpl;
import com.huawei.ace.language.psi.impl.JavaScriptMemberExpressionImpl;
import com.huawei.ace.language.psi.impl.JavaScriptPrimaryExpressionImpl;
import com.huawei.ace.language.psi.impl.JavaScriptStringLiteralImpl;
import com.huawei.ace.language.psi.impl.JavaScriptVariableStatementImpl;
import com.huawei.utcore.arkts.bean.ArkTsUTFile;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * The type Ignore mock fix post processor.
 */
public class IgnoreMockFixPostProcessor extends ArkTsPostProcessor {
    /**
     * The constant REPLACE_METHOD.
     */
    static final Set<String> REPLACE_METHOD =Sets.newHashSet("ignoreMock", "mockFunc");
    /**
     * Step count passed to getDownstreamSiblingNode in both lookups: from the member expression to
     * the argument list, and from the argument list's first child to the second argument.
     */
    private static final Integer TWO = 2;
    /**
     * Instantiates a new Ignore mock fix post processor.
     *
     * @param arktsUtFile the arkts ut file
     */
    public IgnoreMockFixPostProcessor(ArkTsUTFile arktsUtFile) {
        super(arktsUtFile);
    }

    @Override
    public void postProcess() {
        LogUtil.info("Started to IgnoreMockFixPostProcessor postprocess");
        processMethodStatements();
        processMethodBlockStatements();
        processCommonMethodStatements();
        LogUtil.info("End to IgnoreMockFixPostProcessor postprocess");
    }

    private void processCommonMethodStatements() {
        arktsUtFile.getCommonMethodStatements().forEach(this::processExpressionStatement);
    }

    private void processExpressionStatement(JavaScriptExpressionStatement statement) {
        // findChildrenOfType also returns nested calls, so an identifier in an inner call is
        // reached once through each call that encloses it.
        PsiTreeUtil.findChildrenOfType(statement, JavaScriptCallExpressionImpl.class)
                .forEach(this::processCallExpression);
    }

    private void processCallExpression(JavaScriptCallExpression callExpression) {
        PsiTreeUtil.findChildrenOfType(callExpression, JavaScriptIdentifierNameImpl.class)
                .forEach(dealWithIdentifier());
    }

    private void processMethodBlockStatements() {
        arktsUtFile.getMethodBlockStatements().forEach(this::processBlockStatement);
    }

    private void processBlockStatement(JavaScriptBlockStatement javaScriptBlockStatement) {
        // Expression statements and variable statements in the block are both scanned, so a call
        // used as an initializer, as in `let f = mocker.mockFunc(a, 'm')`, is reached as well.
        PsiTreeUtil.findChildrenOfType(javaScriptBlockStatement, JavaScriptExpressionStatementImpl.class)
                .forEach(this::processExpressionStatement);
        PsiTreeUtil.findChildrenOfType(javaScriptBlockStatement, JavaScriptVariableStatementImpl.class)
                .forEach(this::processVariableStatement);
    }

    private void processVariableStatement(JavaScriptVariableStatementImpl variableStatement) {
        PsiTreeUtil.findChildrenOfType(variableStatement, JavaScriptCallExpressionImpl.class)
                .forEach(this::processCallExpression);
    }

    private void processMethodStatements() {
        arktsUtFile.getItMethodStatements().forEach(this::processExpressionStatement);
    }

    private boolean isMethodInWhiteList(JavaScriptIdentifierNameImpl javaScriptIdentifierName) {
        // Only the bare property name is compared, so the receiver does not matter:
        // `mocker.mockFunc` and `other.mockFunc` both pass.
        return REPLACE_METHOD.contains(javaScriptIdentifierName.getName());
    }

    private boolean isParentInstanceOfJavaScriptMemberExpression(JavaScriptIdentifierNameImpl javaScriptIdentifierName) {
        // Requiring a member-expression parent skips plain calls like `ignoreMock(a, 'm')` and any
        // use of the name outside a property access.
        return javaScriptIdentifierName.getParent() instanceof JavaScriptMemberExpressionImpl;
    }

    @NotNull
    private Consumer<JavaScriptIdentifierNameImpl> dealWithIdentifier() {
        return javaScriptIdentifierName -> {
            if (!isMethodInWhiteList(javaScriptIdentifierName)
                    || !isParentInstanceOfJavaScriptMemberExpression(javaScriptIdentifierName)) {
                return;
            }
            // The argument list is looked up from the member expression, not from the identifier;
            // if none is found, the call stays untouched.
            Optional<JavaScriptArgumentListImpl> optionalPsiElement =
                    getDownstreamSiblingNode(javaScriptIdentifierName.getParent(), TWO,
                            JavaScriptArgumentListImpl.class);
            optionalPsiElement.ifPresent(processJavaScriptArgumentList());
        };
    }

    @NotNull
    private Consumer<JavaScriptArgumentListImpl> processJavaScriptArgumentList() {
        return javaScriptArgumentList -> {
            // The first child serves twice: as the anchor for finding the second argument, and as
            // the text placed before the dot in the new expression.
            PsiElement firstParam = javaScriptArgumentList.getFirstChild();
            Optional<JavaScriptPrimaryExpressionImpl> secondParamOptional =
                    getDownstreamSiblingNode(firstParam, TWO, JavaScriptPrimaryExpressionImpl.class);
            secondParamOptional.ifPresent(processSecondParam(javaScriptArgumentList, firstParam));
        };
    }

    @NotNull
    private Consumer<JavaScriptPrimaryExpressionImpl> processSecondParam(
            JavaScriptArgumentListImpl javaScriptArgumentList, PsiElement firstParam) {
        return secondParam -> {
            // The rewrite only happens when the found argument has no following sibling, so
            // anything after it in the argument list leaves the call as it is.
            if (secondParam.getNextSibling() != null) {
                return;
            }
            // Only a string literal inside the second argument triggers the rewrite; an identifier
            // or other expression there is kept.
            JavaScriptStringLiteralImpl javaScriptStringLiteral =
            PsiTreeUtil.findChildOfType(secondParam, JavaScriptStringLiteralImpl.class);
            if (javaScriptStringLiteral == null) {
                return;
            }
            String param = javaScriptStringLiteral.getText();
            replaceIdentifier(javaScriptArgumentList, firstParam, secondParam, param);
        };
    }

    private void replaceIdentifier(JavaScriptArgumentListImpl javaScriptArgumentList, PsiElement firstParam,
                                   JavaScriptPrimaryExpressionImpl secondParam, String param) {
        // Every single and double quote is stripped from the literal, so a first child text of
        // `obj` and a literal `'start'` give the text `obj.start`, parsed in the argument list's
        // language.
        ASTNode newIdentifierNameNode = JavaScriptChangeUtil.createStatementFromText(project,
                String.format("%s.%s", firstParam.getText(), param.replaceAll("\"|'", "")),
                javaScriptArgumentList.getLanguage(), false);
        // If the text does not parse into a node, the second argument stays as it was.
        if (newIdentifierNameNode != null) {
            replace(secondParam, new JavaScriptMemberExpressionImpl(newIdentifierNameNode));
        }
    }
}
