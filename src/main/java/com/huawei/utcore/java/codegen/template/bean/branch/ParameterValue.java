package com.huawei.utcore.java.codegen.template.bean.branch;

import com.intellij.psi.PsiParameter;

/**
 * Variable value in a parameter.
 */
public class ParameterValue extends Value {
    private final PsiParameter psiParameter;

    /**
     * Constructor.
     *
     * @param psiParameter PSI Parameter
     * @param value value
     * @param compareValue compared value
     * @param operator operator
     */
    public ParameterValue(PsiParameter psiParameter,
            String value,
            String compareValue,
            Operator operator) {
        // The parameter goes to the superclass as its element and is also kept typed for
        // getPsiParameter.
        super(psiParameter, value, compareValue, operator);
        this.psiParameter = psiParameter;
    }

    public PsiParameter getPsiParameter() {
        return psiParameter;
    }
}
