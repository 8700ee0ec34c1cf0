/*
 * Holds a PSI expression together with a Value as a Condition subtype that a Branch can collect;
 * both fields are set by the constructor but stay mutable through their setters, so either can be
 * replaced later.
 */
package com.huawei.utcore.java.codegen.template.bean.branch;

import com.intellij.psi.PsiExpression;

/**
 * If condition
 */
public class IfCondition extends Condition {
    private PsiExpression psiExpression;

    private Value value;

    /**
     * Constructor.
     *
     * @param psiExpression PSI expression
     * @param value value
     */
    public IfCondition(PsiExpression psiExpression, Value value) {
        this.psiExpression = psiExpression;
        this.value = value;
    }

    public PsiExpression getPsiExpression() {
        return psiExpression;
    }

    public void setPsiExpression(PsiExpression psiExpression) {
        this.psiExpression = psiExpression;
    }

    public Value getValue() {
        return value;
    }

    public void setValue(Value value) {
        this.value = value;
    }
}
