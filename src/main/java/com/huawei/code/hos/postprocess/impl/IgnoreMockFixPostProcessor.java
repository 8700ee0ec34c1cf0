/*
 * Rewrites calls of ignoreMock or mockFunc whose second argument is a string literal into a member
 * access on the first argument, so arguments obj and 'run' end up as obj.run. postprocess walks
 * three sources from the shared ArktsUtFile in order: it-call statements, method block statements,
 * and common method statements. For method blocks it walks both the expression statements and the
 * variable statements. Every path reaches processCallExpression, which checks each identifier
 * under a call expression. For a matching member-call name it finds the argument list and the
 * second argument with getDownstreamSiblingNode, then replaces that argument in the tree.
 */
package com.huawei.code.hos.postprocess.impl;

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
import com.huawei.code.hos.postprocess.ArktsPostProcessor;
import com.huawei.code.hos.util.ArktsUtFile;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替换掉两种ignoreMock和mockFunc写法
 */
public class IgnoreMockFixPostProcessor extends ArktsPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(IgnoreMockFixPostProcessor.class);
    /**
     * Sibling count passed to getDownstreamSiblingNode; whitespace siblings are not counted, so
     * two moves past one real sibling to the next.
     */
    private static final Integer TWO = 2;
    /**
     * Compared with the identifier's name, not its text, and only used when the identifier sits
     * directly inside a member expression such as mocker.mockFunc.
     */
    static final Set<String> REPLACE_METHOD = Sets.newHashSet(
            "ignoreMock",
            "mockFunc"
    );

    public IgnoreMockFixPostProcessor(ArktsUtFile arktsUtFile) {
        super(arktsUtFile);
    }

    /**
     * 改写生成的代码内容
     */
    @Override
    public void postprocess() {
        log.info("Started to IgnoreMockFixPostProcessor postprocess");
        processMethodStatements(arktsUtFile.getItMethodStatements());
        processMethodBlockStatements(arktsUtFile.getMethodBlockStatements());
        processCommonMethodStatements(arktsUtFile.getCommonMethodStatements());
        log.info("End to IgnoreMockFixPostProcessor postprocess");
    }

    private void processCommonMethodStatements(List<JavaScriptExpressionStatement> commonMethodStatements) {
        commonMethodStatements.forEach(this::processExpressionStatement);
    }

    private void processExpressionStatement(JavaScriptExpressionStatement statement) {
        PsiTreeUtil.findChildrenOfType(statement, JavaScriptCallExpressionImpl.class)
                .forEach(this::processCallExpression);
    }

    private void processCallExpression(JavaScriptCallExpression callExpression) {
        // Identifiers are searched among all descendants, so one inside a nested call is reached
        // once for each enclosing call expression as well as for its own.
        PsiTreeUtil.findChildrenOfType(callExpression, JavaScriptIdentifierNameImpl.class)
                .forEach(dealWithIdentifier());
    }

    private void processMethodBlockStatements(List<JavaScriptBlockStatement> methodBlockStatements) {
        methodBlockStatements.forEach(this::processBlockStatement);
    }

    private void processBlockStatement(JavaScriptBlockStatement javaScriptBlockStatement) {
        PsiTreeUtil.findChildrenOfType(javaScriptBlockStatement, JavaScriptExpressionStatementImpl.class)
                .forEach(this::processExpressionStatement);
        // Variable statements are searched too, so calls used in declarations such as let r =
        // mocker.mockFunc(a, 'b') are reached.
        PsiTreeUtil.findChildrenOfType(javaScriptBlockStatement, JavaScriptVariableStatementImpl.class)
                .forEach(this::processVariableStatement);
    }

    private void processVariableStatement(JavaScriptVariableStatementImpl variableStatement) {
        PsiTreeUtil.findChildrenOfType(variableStatement, JavaScriptCallExpressionImpl.class)
                .forEach(this::processCallExpression);
    }

    private void processMethodStatements(List<JavaScriptExpressionStatement> itMethodStatements) {
        itMethodStatements.forEach(this::processExpressionStatement);
    }

    private boolean isMethodInWhiteList(JavaScriptIdentifierNameImpl javaScriptIdentifierName) {
        return REPLACE_METHOD.contains(javaScriptIdentifierName.getName());
    }

    private boolean isParentInstanceOfJavaScriptMemberExpression(JavaScriptIdentifierNameImpl javaScriptIdentifierName) {
        return javaScriptIdentifierName.getParent() instanceof JavaScriptMemberExpressionImpl;
    }

    /**
     * 对变量的依次处理
     */
    @NotNull
    private Consumer<JavaScriptIdentifierNameImpl> dealWithIdentifier() {
        return javaScriptIdentifierName -> {
            if (!isMethodInWhiteList(javaScriptIdentifierName)
                    || !isParentInstanceOfJavaScriptMemberExpression(javaScriptIdentifierName)) {
                return;
            }

            // 取ignoreMock/mockFunc的参数列表，将字符串形式的第二个参数改写为成员访问
            Optional<JavaScriptArgumentListImpl> optionalPsiElement = getDownstreamSiblingNode(javaScriptIdentifierName.getParent(), TWO, JavaScriptArgumentListImpl.class);
            // The argument list must be two non-whitespace siblings after the member expression.
            // If the sibling chain runs out first, the cursor stops on the last sibling, and the
            // result is empty unless that sibling is an argument list.
            optionalPsiElement.ifPresent(processJavaScriptArgumentList());
        };
    }

    @NotNull
    private Consumer<JavaScriptArgumentListImpl> processJavaScriptArgumentList() {
        return javaScriptArgumentList -> {
            // 第一个元素
            PsiElement firstParam = javaScriptArgumentList.getFirstChild();
            // The second argument is sought two non-whitespace siblings after the first child of
            // the argument list, past the one node between them; it must be a primary expression
            // or nothing is rewritten.
            Optional<JavaScriptPrimaryExpressionImpl> secondParamOptional = getDownstreamSiblingNode(firstParam, TWO, JavaScriptPrimaryExpressionImpl.class);
            // 第二个元素
            secondParamOptional.ifPresent(processSecondParam(javaScriptArgumentList, firstParam));
        };
    }

    @NotNull
    private Consumer<JavaScriptPrimaryExpressionImpl> processSecondParam(JavaScriptArgumentListImpl javaScriptArgumentList,
            PsiElement firstParam) {
        return secondParam -> {
            // The rewrite applies only when the second argument has no next sibling and a string
            // literal is found inside it.
            if (secondParam.getNextSibling() == null) {
                JavaScriptStringLiteralImpl javaScriptStringLiteral = PsiTreeUtil.findChildOfType(secondParam,
                        JavaScriptStringLiteralImpl.class);
                if(javaScriptStringLiteral==null){
                    return;
                }
                // Every single and double quote in the literal is stripped, so a first argument
                // service and a second argument 'fetch' give the text service.fetch.
                String param = javaScriptStringLiteral.getText();
                ASTNode newIdentifierNameNode = JavaScriptChangeUtil.createStatementFromText(
                    project,
                    String.format("%s.%s", firstParam.getText(), param.replaceAll("\"|'", "")),
                    javaScriptArgumentList.getLanguage(),
                    false);
                // The parsed node is wrapped as a member expression and replaces the whole second
                // argument; the first argument stays as it was.
                replace(secondParam, new JavaScriptMemberExpressionImpl(newIdentifierNameNode));
            }
        };
    }
}
