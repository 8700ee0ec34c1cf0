/*
 * Stands for a value that is the literal null. The name is forced to "null" after the superclass
 * constructor runs, and no setup text is emitted, so any user of getVarName receives null as the
 * argument text.
 */
package com.huawei.utcore.java.codegen.template.bean.initiation;

import com.huawei.utcore.java.codegen.template.MockFramework;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;

public class NullInitiation extends Initiation {
    /**
     * 构造NULL的初始化语句
     *
     * @param realType         变量实际类型
     * @param element          对应类、方法甚至语句等
     * @param testFile         测试文件，包含import导入等
     * @param classMethod      被测方法
     * @param valueCombination 看到的组合
     */
    public NullInitiation(PsiType realType, PsiElement element, TestFile testFile, ClassMethod classMethod,
                          ValueCombination valueCombination) {
        super(realType, element, testFile, classMethod, valueCombination);
        // Set after super so that it overrides any name the superclass assigned.
        this.varName = "null";
    }

    @Override
    public String generateContent(boolean isStaticMock, MockFramework mockFramework) {
        return "";
    }
}
