package com.huawei.utcore.java.codegen.template.bean.initiation;

import com.huawei.utcore.java.codegen.template.MockFramework;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.utils.ContentUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiType;

import java.util.stream.Stream;

/**
 * 枚举初始化体
 *
 */
public class EnumInitiation extends Initiation {
    /**
     * 枚举初始化体
     *
     * @param realType         实际的类型
     * @param element          元素
     * @param testFile         测试文件
     * @param classMethod      方法
     * @param valueCombination 值组合
     */
    public EnumInitiation(PsiType realType, PsiElement element, TestFile testFile, ClassMethod classMethod,
        ValueCombination valueCombination) {
        super(realType, element, testFile, classMethod, valueCombination);
        PsiTypeUtil.importTypes(realType, testFile.getImports());
        // A null value only needs a name for the null literal.
        if (valueCombination.isNull()) {
            this.varName = ContentUtil.generateNullVarName(element, realType, classMethod.isOverloaded());
            return;
        }
        // The constant the value combination picks for this enum is used as the value, else the
        // first enum constant found; when the enum has none, varName stays unset.
        PsiTypeUtil.getOptionalPsiClass(realType).ifPresent(
            psiClass -> Stream.of(psiClass.getAllFields()).filter(psiField -> psiField instanceof PsiEnumConstant)
                .filter(psiField -> !valueCombination.enumConstantMap().containsKey(psiClass)
                    || psiField.getName().equals(valueCombination.enumConstantMap().get(psiClass)))
                .findFirst().ifPresent(
                    psiField -> {
                        String psiClassName = psiClass.getName();
                        // A nested enum is named through its outer class, for example
                        // Outer.Color.RED; only one level of nesting is added.
                        if (psiClass.getContainingClass() != null) {
                            psiClassName = psiClass.getContainingClass().getName() + "." + psiClassName;
                        }
                        this.varName = psiClassName + "." + psiField.getName();
                    }));
    }

    /**
     * 生成实体内容
     *
     * @param isStaticMock  是否静态mock
     * @param mockFramework mockFramework
     * @return 生成的内容
     */
    @Override
    public String generateContent(boolean isStaticMock, MockFramework mockFramework) {
        // An enum constant is used directly by name, so no declaration is written.
        return "";
    }
}
