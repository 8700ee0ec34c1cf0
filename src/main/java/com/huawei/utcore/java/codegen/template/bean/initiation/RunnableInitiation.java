/*
 * Supplies a Runnable that does nothing. createInitStatement writes a one-line lambda declaration
 * using the inherited varName, for example "Runnable r=() -> {};", and getInitStatement returns
 * that stored text.
 */
package com.huawei.utcore.java.codegen.template.bean.initiation;

import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;

/**
 * runnable初始化实现，一个空的runnable实例
 */
public class RunnableInitiation extends CommonInterfaceInitiation {

    /**
     * 构造runnable实例
     *
     * @param realType         实际类型
     * @param element          对应的psiElement
     * @param testFile         测试文件
     * @param classMethod      被测方法
     * @param valueCombination 看到的组合
     */
    public RunnableInitiation(PsiType realType, PsiElement element, TestFile testFile, ClassMethod classMethod,
                              ValueCombination valueCombination) {
        // All naming and setup happen in the superclass constructor. This class only overrides how
        // the statement text is built.
        super(realType, element, testFile, classMethod, valueCombination);
    }

    /**
     * 生成定义语句
     */
    @Override
    protected void createInitStatement() {
        // 设置初始化定义语句
        initStatement = "Runnable " + varName + "=()" + " -> {}" + ";";
    }

    /**
     * 获取实例化定义语句
     *
     * @return 返回定义的实例化语句
     */
    @Override
    public String getInitStatement() {
        return initStatement;
    }
}
