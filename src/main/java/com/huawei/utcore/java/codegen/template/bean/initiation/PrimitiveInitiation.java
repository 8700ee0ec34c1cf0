/*
 * Produces a literal value that is written inline instead of being declared as a variable. varName
 * holds the literal text itself, and generateContent emits nothing, so callers use the name
 * directly as the argument text.
 */
package com.huawei.utcore.java.codegen.template.bean.initiation;

import com.huawei.utcore.java.codegen.template.MockFramework;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.utils.ContentUtil;
import com.huawei.utcore.java.utils.ConvertUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;

/**
 * 基本类型对象生成，假如类型为空，使用默认值补，生成变量
 * PsiPrimitiveType类型本身就是final，不用担心修改
 */
public class PrimitiveInitiation extends Initiation {
    /**
     * 构造基本对象实现
     *
     * @param realType         变量实际类型
     * @param psiElement       对应类、方法甚至语句等
     * @param testFile         测试文件，包含import导入等
     * @param classMethod      被测方法
     * @param valueCombination 看到的组合
     */
    public PrimitiveInitiation(PsiType realType, PsiElement psiElement, TestFile testFile, ClassMethod classMethod,
                               ValueCombination valueCombination) {
        super(realType, psiElement, testFile, classMethod, valueCombination);
        // 基本类型的null也转为默认值
        if (valueCombination.isNull() && PsiTypeUtil.isNullable(realType)) {
            varName = ContentUtil.generateNullVarName(psiElement, realType, PsiTypeUtil.isBoxedType(realType));
        } else {
            varName = ConvertUtil.stringValue(realType, valueCombination);
        }
    }

    @Override
    public String generateContent(boolean isStaticMock, MockFramework mockFramework) {
        return "";
    }
}
