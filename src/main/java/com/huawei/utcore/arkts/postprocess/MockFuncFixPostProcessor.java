/*
 * Cleans up mocks declared in the export region of the generated test. Every member expression
 * inside its variable statements goes to dealWithIdentifier, which acts only on a call whose
 * callee text is exactly `mocker.mockFunc`. When the call's two arguments pass isValidArgument,
 * the code is kept. Otherwise deleteRelativeStatement uses the second argument to find the
 * declared mock variable. It removes the linked `ignoreMock` and `when` statements through
 * deleteRelativeOther, then removes the variable statement itself. Calls with any other argument
 * count are neither validated further nor deleted.
 */
package com.huawei.utcore.arkts.postprocess;

import com.google.common.collect.Sets;
import com.huawei.ace.language.psi.JavaScriptArgumentList;
import com.huawei.ace.language.psi.JavaScriptCallExpression;
import com.huawei.ace.language.psi.JavaScriptExpression;
import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.huawei.ace.language.psi.JavaScriptIdentifierName;
import com.huawei.ace.language.psi.JavaScriptInitializer;
import com.huawei.ace.language.psi.JavaScriptMethodDefinition;
import com.huawei.ace.language.psi.JavaScriptNewExpression;
import com.huawei.ace.language.psi.JavaScriptVariableDeclaration;
import com.huawei.ace.language.psi.impl.JavaScriptMemberExpressionImpl;
import com.huawei.ace.language.psi.impl.JavaScriptVariableStatementImpl;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.ace.refactor.LSPRefactorUtil;
import com.huawei.utcore.arkts.bean.ArkTsUTFile;
import com.huawei.utcore.arkts.utils.ArkTsContextUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * 该类用于处理export区域的function的mock变量相关引用：
 * 1）判断mocker.mockFunc(a,x.y)命中，a向上查找确认是new创建，y确认是public
 * 2）是则保留整个语句，否则删除mockFunc所在的变量声明语句，mocker.ignoreMock(a,x.y)及相关when删除整个expression语句
 */
public class MockFuncFixPostProcessor extends ArkTsPostProcessor {
    /**
     * The constant ARGUMENT_NUMBER.
     */
    static final int ARGUMENT_NUMBER = 2;

    /**
     * The constant REPLACE_METHOD.
     */
    static final Set<String> REPLACE_METHOD = Sets.newHashSet("mocker.mockFunc");

    /**
     * Instantiates a new Mock func fix post processor.
     *
     * @param arktsUtFile the arkts ut file
     */
    public MockFuncFixPostProcessor(ArkTsUTFile arktsUtFile) {
        super(arktsUtFile);
    }

    @Override
    public void postProcess() {
        LogUtil.info("Started to MockFuncFixPostProcessor postprocess");
        processExportDeclaration();
        LogUtil.info("End to MockFuncFixPostProcessor postprocess");
    }

    private void processExportDeclaration() {
        // Only variable statements under the export declaration are searched, so a mockFunc call
        // outside every such statement is not reached.
        PsiTreeUtil.findChildrenOfType(arktsUtFile.getExportDeclaration(), JavaScriptVariableStatementImpl.class)
                .forEach(this::processVariableStatement);
    }

    private void processVariableStatement(JavaScriptVariableStatementImpl variableStatement) {
        PsiTreeUtil.findChildrenOfType(variableStatement, JavaScriptMemberExpressionImpl.class)
                .forEach(this::processMemberExpression);
    }

    private void processMemberExpression(JavaScriptMemberExpressionImpl memberExpression) {
        dealWithIdentifier(memberExpression);
    }

    private boolean isMethodInWhiteList(JavaScriptMemberExpressionImpl javaScriptMemberExpression) {
        // The whole member-expression text is compared, so only the receiver spelled `mocker`
        // matches; `m.mockFunc`, or text with spaces around the dot, does not.
        return REPLACE_METHOD.contains(javaScriptMemberExpression.getText());
    }

    private List<JavaScriptExpression> getArgumentList(JavaScriptCallExpression callExpression) {
        List<JavaScriptExpression> expressionList = new ArrayList<>();
        JavaScriptArgumentList argumentList = callExpression.getArgumentList();
        // A call without an argument list yields an empty list, which isValidArgument treats as
        // invalid.
        if(argumentList == null) {
            return expressionList;
        }
        expressionList = argumentList.getExpressionList();
        return expressionList;
    }

    private void dealWithIdentifier(JavaScriptMemberExpressionImpl memberExpression) {
        if(!isMethodInWhiteList(memberExpression)) {
            return;
        }

        PsiElement callExpression = memberExpression.getParent();
        // The member expression must sit directly under a call expression; a plain reference to
        // `mocker.mockFunc` is skipped.
        if(!(callExpression instanceof JavaScriptCallExpression)) {
            return;
        }
        List<JavaScriptExpression> expressionList = getArgumentList((JavaScriptCallExpression) callExpression);
        if(isValidArgument(expressionList)) {
            return;
        }
        // An invalid call is only cleaned up when it has exactly two arguments, since the second
        // argument is the anchor for finding the mock variable.
        if(expressionList.size() == ARGUMENT_NUMBER) {
            deleteRelativeStatement(expressionList.get(1));
        }
    }

    private void deleteRelativeStatement(PsiElement argument) {
        // The nearest variable declaration around the second argument is the one holding the
        // mockFunc call, e.g. `const m = mocker.mockFunc(a, x.y)`, whose name `m` is used next.
        JavaScriptVariableDeclaration variableDeclaration =
                PsiTreeUtil.getParentOfType(argument, JavaScriptVariableDeclaration.class);
        if(variableDeclaration == null) {
            return;
        }
        JavaScriptIdentifierName identifierName = variableDeclaration.getIdentifierName();
        if(identifierName == null) {
            return;
        }
        // Linked statements are removed first, while the declaration is still in place;
        // deleteRelativeOther reaches the file through the declared name.
        deleteRelativeOther(identifierName, argument);
        deleteRelativeMockFunc(argument);
    }

    private void deleteRelativeMockFunc(PsiElement argument) {
        JavaScriptVariableStatementImpl variableStatement =
                PsiTreeUtil.getParentOfType(argument, JavaScriptVariableStatementImpl.class);
        if(variableStatement != null) {
            delete(variableStatement);
        }
    }

    private void deleteRelativeOther(JavaScriptIdentifierName identifierName, PsiElement argument) {
        PsiFile psiFile = identifierName.getContainingFile();
        if(psiFile == null) {
            return;
        }
        // Every identifier name in the whole file is checked, not only those in the export region,
        // and each is judged by the nearest call around it.
        PsiTreeUtil.findChildrenOfType(psiFile, JavaScriptIdentifierName.class).stream()
                .filter(ele -> {
                    JavaScriptCallExpression callExpression =
                            PsiTreeUtil.getParentOfType(ele, JavaScriptCallExpression.class);
                    if(callExpression == null) {
                        return false;
                    }
                    List<JavaScriptExpression> expressionList = getArgumentList(callExpression);
                    if(expressionList.isEmpty()) {
                        return false;
                    }
                    // An identifier matches in two cases. One is `ignoreMock` whose call's second
                    // argument equals the mockFunc second argument, as in `mocker.ignoreMock(a,
                    // x.y)`. The other is `when` whose call's first argument equals the mock
                    // variable name, as in `when(m)`. All comparisons are on exact text.
                    return ("ignoreMock".equals(ele.getText()) && expressionList.size() > 1
                            && expressionList.get(1).getText().equals(argument.getText()))
                            || ("when".equals(ele.getText())
                            && expressionList.get(0).getText().equals(identifierName.getText()));
                })
                .forEach(identifierEle -> {
                    JavaScriptExpressionStatement expressionStatement =
                            PsiTreeUtil.getParentOfType(identifierEle, JavaScriptExpressionStatement.class);
                    if(expressionStatement == null) {
                        return;
                    }
                    // The whole enclosing expression statement is deleted, so a chained statement
                    // that starts with `when(m)` goes in one step.
                    delete(expressionStatement);
                });
    }

    private boolean isValidArgument(List<JavaScriptExpression> list) {
        if(CollectionUtils.isEmpty(list)) {
            return false;
        }
        if(list.size() != ARGUMENT_NUMBER) {
            return false;
        }
        // Both checks must pass for the call to be kept; a failure on the first argument skips the
        // second check.
        return isValidFirstArgument(list.get(0)) && isValidSecondArgument(list.get(1));
    }

    private boolean isValidFirstArgument(PsiElement argument) {
        // The first argument's definition must lie in a variable declaration whose initializer
        // contains a new expression. For example, `let a = new Foo()` passes, while `let a =
        // makeFoo()` or a function parameter fails.
        PsiElement definitionElement = LSPRefactorUtil.getDefinitionElement(argument);
        if(definitionElement == null) {
            return false;
        }
        JavaScriptVariableDeclaration variableDeclaration =
                PsiTreeUtil.getParentOfType(definitionElement, JavaScriptVariableDeclaration.class);
        if(variableDeclaration == null) {
            return false;
        }
        JavaScriptInitializer javaScriptInitializer = variableDeclaration.getInitializer();
        if(javaScriptInitializer == null) {
            return false;
        }
        JavaScriptNewExpression newExpression =
                PsiTreeUtil.findChildOfType(javaScriptInitializer, JavaScriptNewExpression.class);
        return newExpression != null;
    }

    private boolean isValidSecondArgument(PsiElement argument) {
        if(!(argument instanceof JavaScriptMemberExpressionImpl)) {
            return false;
        }
        // The identifying element of the member expression is resolved to its definition, which
        // must lie inside a method definition.
        PsiElement methodElement = ((JavaScriptMemberExpressionImpl) argument).getIdentifyingElement();
        if(methodElement == null) {
            return false;
        }
        PsiElement definitionElement = LSPRefactorUtil.getDefinitionElement(methodElement);
        JavaScriptFunction function =
                (JavaScriptFunction) PsiTreeUtil.getParentOfType(definitionElement, JavaScriptMethodDefinition.class);
        if(function == null) {
            return false;
        }
        // Only the exact accessibility string `public` keeps the call; any other value reported
        // for the method leads to removal.
        return ArkTsContextUtil.getAccessibility(function).equals("public");
    }

}
