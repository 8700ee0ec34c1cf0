package com.huawei.utcore.java.codegen.template.bean.branch;

import com.intellij.psi.PsiElement;

/**
 * Value a variable must take for a branch condition to hold: the element tested (parameter or call
 * expression), the value to use, the literal it is compared with and the comparison operator. A map
 * lookup condition also carries the map key.
 */
public class Value {
    private final PsiElement psiElement;

    private final String value;

    /**
     * The literal in the condition. It can differ from value, which is the one that makes the
     * condition hold.
     */
    private final String compareValue;

    private final Operator operator;

    /**
     * Set only for map lookup conditions and null otherwise. It is the only field that can change
     * after construction.
     */
    private String key;

    /**
     * Constructor.
     *
     * @param psiElement PSI element the condition tests
     * @param value value that satisfies the condition
     * @param compareValue compared value
     * @param operator operator
     */
    public Value(PsiElement psiElement, String value, String compareValue, Operator operator) {
        // No argument is checked here; any of them may be null.
        this.psiElement = psiElement;
        this.value = value;
        this.compareValue = compareValue;
        this.operator = operator;
    }

    public PsiElement getPsiElement() {
        return psiElement;
    }

    public String getValue() {
        return value;
    }

    public String getCompareValue() {
        return compareValue;
    }

    public Operator getOperator() {
        return operator;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
