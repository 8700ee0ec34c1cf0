/*
 * Initiates a Comparable variable as a lambda that returns 0, so every comparison reports
 * equality; for Comparable<String> named c the statement reads Comparable<String> c = obj -> 0;
 * and no nested parameters are added, so generateContent emits this line alone.
 */
package com.huawei.utcore.java.codegen.template.bean.initiation;

import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;

/**
 * Comparable Initiation
 */
public class ComparableInitiation extends CommonInterfaceInitiation {
    public ComparableInitiation(PsiType psiType, PsiElement element, TestFile testFile,
                                ClassMethod classMethod, ValueCombination valueCombination) {
        super(psiType, element, testFile, classMethod, valueCombination);
    }

    @Override
    protected void createInitStatement() {
        this.initStatement = this.realType.getPresentableText() + " " + this.varName + " = obj -> 0;";
    }

    @Override
    public String getInitStatement() {
        return initStatement;
    }
}
