/*
 * Answers structural questions about parsed ArkTS test code through PSI tree walks. It checks for
 * parse errors, locates blocks, and recognises a well-formed three-argument call whose first
 * primary expression is it. The checks differ in depth: isExpressionStatementCorrect looks only at
 * direct children, while the others search all descendants depth-first and use the first match.
 */
package com.huawei.utcore.arkts.utils;

import com.huawei.ace.language.psi.JavaScriptArgumentList;
import com.huawei.ace.language.psi.JavaScriptBlockStatement;
import com.huawei.ace.language.psi.JavaScriptCallExpression;
import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.huawei.ace.language.psi.JavaScriptPrimaryExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.util.PsiTreeUtil;

/**
 * 描述：ArkTsPsiUtil
 */

public class ArkTsPsiUtil {

    private static final String IT_DECLARATION = "it";

    private static final int THREE_ARGUMENTS = 3;

    /**
     * 从JavaScriptExpressionStatement获得第一个BlockStatement
     *
     * @param javaScriptExpressionStatement javaScriptExpressionStatement
     * @return JavaScriptBlockStatement
     */
    public static JavaScriptBlockStatement getFirstBlockStatementFromExpression(JavaScriptExpressionStatement
                                                                                        javaScriptExpressionStatement) {
        // Searches descendants depth-first and returns the first block found, usually the body of
        // the callback passed to the call, or null if none.
        return PsiTreeUtil.findChildOfAnyType(javaScriptExpressionStatement, JavaScriptBlockStatement.class);
    }

    /**
     * JavaScriptExpressionStatement是否正确
     *
     * @param javaScriptExpressionStatement javaScriptExpressionStatement
     * @return boolean
     */
    public static boolean isExpressionStatementCorrect(JavaScriptExpressionStatement javaScriptExpressionStatement) {
        // Only direct children are inspected. A parse error nested deeper is not seen here, and
        // the statement counts as correct only if at least one direct child is a call expression.
        boolean containsCallExp = false;
        for (PsiElement elem : javaScriptExpressionStatement.getChildren()) {
            if (elem instanceof PsiErrorElement) {
                return false;
            }

            if (elem instanceof JavaScriptCallExpression) {
                containsCallExp = true;
            }
        }

        return containsCallExp;
    }

    /**
     * 判断JavaScriptBlockStatement是否正确
     *
     * @param javaScriptBlockStatement javaScriptBlockStatement
     * @return boolean
     */
    public static boolean isBlockCorrect(JavaScriptBlockStatement javaScriptBlockStatement) {
        // findChildOfType searches all descendants, so an error anywhere inside the block makes it
        // incorrect.
        return PsiTreeUtil.findChildOfType(javaScriptBlockStatement, PsiErrorElement.class) == null;
    }

    /**
     * 判断JavaScriptExpressionStatement中第一个PrimaryExpression是否为it
     *
     * @param javaScriptExpressionStatement javaScriptExpressionStatement
     * @return boolean
     */
    public static boolean isContainsPrimaryExpressionIt(JavaScriptExpressionStatement javaScriptExpressionStatement) {
        // The first primary expression in depth-first order is normally the callee name, which is
        // compared to "it" by exact text.
        JavaScriptPrimaryExpression firstPrimaryExpression =
                                PsiTreeUtil.findChildOfType(javaScriptExpressionStatement,
                                                                                    JavaScriptPrimaryExpression.class);
        if (firstPrimaryExpression == null) {
            return false;
        }

        return IT_DECLARATION.equals(firstPrimaryExpression.getText());
    }

    /**
     * 计算JavaScriptExpressionStatement中argument个数
     *
     * @param javaScriptExpressionStatement javaScriptExpressionStatement
     * @return int
     */
    public static int countArgumentsInExpressionStatements(JavaScriptExpressionStatement javaScriptExpressionStatement) {
        int count = 0;
        // Only the first call expression found depth-first is examined, and only its direct
        // argument-list children are counted.
        JavaScriptCallExpression javaScriptCallExpression = PsiTreeUtil.findChildOfType(javaScriptExpressionStatement, JavaScriptCallExpression.class);
        if (javaScriptCallExpression == null) {
            return 0;
        }

        for (PsiElement psiElement : javaScriptCallExpression.getChildren()) {
            if (psiElement instanceof JavaScriptArgumentList) {
                count = getCount(psiElement, count);
            }
        }
        return count;
    }

    /**
     * Adds the argument list's direct JavaScriptPrimaryExpression children to the running count.
     * Arguments parsed as any other node type are not counted.
     */
    private static int getCount(PsiElement psiElement, int count) {
        int num = count;
        for (PsiElement child : psiElement.getChildren()) {
            if (child instanceof JavaScriptPrimaryExpression) {
                num++;
            }
        }
        return num;
    }

    /**
     * 判断JavaScriptExpressionStatement是否是正确的三参数it()语句
     *
     * @param javaScriptExpressionStatement javaScriptExpressionStatement
     * @return boolean
     */
    public static boolean isCorrectArktsUtStatement(JavaScriptExpressionStatement javaScriptExpressionStatement) {
        // Both conditions must hold: exactly three counted arguments and "it" as the first primary
        // expression. A call with two or four counted arguments fails.
        return countArgumentsInExpressionStatements(javaScriptExpressionStatement) == THREE_ARGUMENTS
                && isContainsPrimaryExpressionIt(javaScriptExpressionStatement);
    }
}
