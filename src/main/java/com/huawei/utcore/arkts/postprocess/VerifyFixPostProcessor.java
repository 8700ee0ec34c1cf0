/*
 * Deletes statements in the it-method bodies that contain a `mocker.verify` member expression.
 * Each member expression found in those statements is checked. When its first child is a call, as
 * in a chained `mocker.verify(...).x`, that call is searched again recursively. Otherwise
 * dealWithIdentifier compares the member expression's text with REPLACE_METHOD and deletes the
 * nearest enclosing expression statement.
 */
package com.huawei.utcore.arkts.postprocess;

import com.google.common.collect.Sets;
import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.huawei.ace.language.psi.impl.JavaScriptCallExpressionImpl;
import com.huawei.ace.language.psi.impl.JavaScriptMemberExpressionImpl;
import com.huawei.utcore.arkts.bean.ArkTsUTFile;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Set;

/**
 * The type Verify fix post processor.
 */
public class VerifyFixPostProcessor extends ArkTsPostProcessor {

    /**
     * The constant REPLACE_METHOD.
     */
    static final Set<String> REPLACE_METHOD =Sets.newHashSet("mocker.verify");

    /**
     * Instantiates a new Verify fix post processor.
     *
     * @param arktsUtFile the arkts ut file
     */
    public VerifyFixPostProcessor(ArkTsUTFile arktsUtFile) {
        super(arktsUtFile);
    }

    @Override
    public void postProcess() {
        LogUtil.info("Started to VerifyFixPostProcessor postprocess");
        processMethodStatements();
        LogUtil.info("End to VerifyFixPostProcessor postprocess");
    }

    private void processMethodStatements() {
        arktsUtFile.getItMethodStatements().forEach(this::processExpressionStatement);
    }

    private void processExpressionStatement(PsiElement statement) {
        PsiTreeUtil.findChildrenOfType(statement, JavaScriptMemberExpressionImpl.class)
                .forEach(javaScriptMemberExpression -> {
                    PsiElement firstChild = javaScriptMemberExpression.getFirstChild();
                    // Recursing into the callee call lets a chain be handled through its inner
                    // `mocker.verify` member expression.
                    if(firstChild instanceof JavaScriptCallExpressionImpl) {
                        processExpressionStatement(firstChild);
                    } else {
                        dealWithIdentifier(javaScriptMemberExpression);
                    }
                });
    }

    private boolean isMethodInWhiteList(JavaScriptMemberExpressionImpl javaScriptMemberExpression) {
        // The whole member-expression text must equal `mocker.verify`, so a different receiver
        // name or added spaces do not match.
        return javaScriptMemberExpression != null && REPLACE_METHOD.contains(javaScriptMemberExpression.getText());
    }

    private PsiElement getParentState(JavaScriptMemberExpressionImpl memberExpression) {
        PsiElement parent = memberExpression;
        if(parent == null) {
            return null;
        }
        // Climbs parent by parent until an expression statement, so the deleted unit is the full
        // statement, including any calls chained after verify.
        while (!(parent instanceof JavaScriptExpressionStatement)) {
            parent = parent.getParent();
        }
        return parent;
    }


    private void dealWithIdentifier(JavaScriptMemberExpressionImpl javaScriptIdentifierName) {
        if(isMethodInWhiteList(javaScriptIdentifierName)) {
            PsiElement parent = getParentState(javaScriptIdentifierName);
            delete(parent);
        }
    }
}
