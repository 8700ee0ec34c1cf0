package com.huawei.utcore.java.codegen.template.bean.branch;

import com.intellij.psi.PsiStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Branch of a method.
 */
public class Branch {
    private final PsiStatement psiStatement;

    /**
     * Conditions are kept in the order they were added; the list is returned directly, so callers'
     * changes show up here.
     */
    private final List<Condition> conditions = new ArrayList<>();

    // The return value of a branch.
    private String returnResult;

    /**
     * Constructor.
     *
     * @param psiStatement PSI statement
     */
    public Branch(PsiStatement psiStatement) {
        this.psiStatement = psiStatement;
    }

    public PsiStatement getPsiStatement() {
        return psiStatement;
    }

    /**
     * Returns the live list, not a copy, so callers can append conditions without going through
     * addCondition.
     */
    public List<Condition> getConditions() {
        return conditions;
    }

    public String getReturnResult() {
        return returnResult;
    }

    /**
     * Sets the return result.
     *
     * @param returnResult return result
     * @return Branch
     */
    public Branch setReturnResult(String returnResult) {
        this.returnResult = returnResult;
        return this;
    }

    /**
     * Adds a condition to this branch.
     *
     * @param condition condition
     * @return Branch
     */
    public Branch addCondition(Condition condition) {
        this.conditions.add(condition);
        return this;
    }
}
