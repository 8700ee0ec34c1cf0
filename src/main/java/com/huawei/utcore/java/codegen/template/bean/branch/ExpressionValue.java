package com.huawei.utcore.java.codegen.template.bean.branch;

import com.intellij.psi.PsiMethodCallExpression;

/**
 * Variable value in an expression.
 */
public class ExpressionValue extends Value {
    private final PsiMethodCallExpression psiMethodCallExpression;

    /**
     * Constructor.
     *
     * @param psiMethodCallExpression PSI method call expression
     * @param value value
     * @param compareValue compared value
     * @param operator operator
     */
    public ExpressionValue(PsiMethodCallExpression psiMethodCallExpression,
            String value,
            String compareValue,
            Operator operator) {
        // The same call expression goes to the superclass and is kept here as well, so the typed
        // getter needs no cast.
        super(psiMethodCallExpression, value, compareValue, operator);
        this.psiMethodCallExpression = psiMethodCallExpression;
    }

    /**
     * Returns the call expression given at construction; it is final and never reassigned.
     */
    public PsiMethodCallExpression getPsiMethodCallExpression() {
        return psiMethodCallExpression;
    }
}
