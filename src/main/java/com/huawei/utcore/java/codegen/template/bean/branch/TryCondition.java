/*
 * Links a PSI method call expression to a MethodException as a Condition subtype that a Branch can
 * collect; with only the default constructor, both fields start null until their setters are
 * called.
 */
package com.huawei.utcore.java.codegen.template.bean.branch;

import com.intellij.psi.PsiMethodCallExpression;

/**
 * Condition in a try catch block.
 */
public class TryCondition extends Condition {
    // PSI method call
    private PsiMethodCallExpression psiMethodCallExpression;

    // Method exception
    private MethodException methodException;

    public PsiMethodCallExpression getPsiMethodCallExpression() {
        return psiMethodCallExpression;
    }

    public void setPsiMethodCallExpression(PsiMethodCallExpression psiMethodCallExpression) {
        this.psiMethodCallExpression = psiMethodCallExpression;
    }

    public MethodException getMethodException() {
        return methodException;
    }

    public void setMethodException(MethodException methodException) {
        this.methodException = methodException;
    }
}
