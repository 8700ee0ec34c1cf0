/*
 * Names the exception to throw as a class literal. The type is taken from the right side of the
 * combination's throwType pair, which must be non-null, and is imported into the test file. The
 * resulting name is used directly by thenThrow or doThrow rules, and generateContent emits no
 * setup.
 */
package com.huawei.utcore.java.codegen.template.bean.initiation;

import com.huawei.utcore.java.codegen.template.MockFramework;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiType;

/**
 * 异常对象生成，生成时确保异常只创建一次
 */
public class ThrowableInitiation extends Initiation {
    /**
     * 构造throwable实现
     *
     * @param realType         变量实际类型
     * @param element          对应类、方法甚至语句等
     * @param testFile         测试文件，包含import导入等
     * @param classMethod      被测方法
     * @param valueCombination 看到的组合
     */
    public ThrowableInitiation(PsiType realType, PsiElement element, TestFile testFile, ClassMethod classMethod,
                               ValueCombination valueCombination) {
        super(realType, element, testFile, classMethod, valueCombination);
        PsiType psiType = valueCombination.throwType().getRight();
        PsiTypeUtil.importTypes(psiType, testFile.getImports());
        String catchClassName = psiType.getPresentableText();
        // Example: IOException becomes "IOException.class".
        varName = catchClassName + ".class";
        // 通用异常类型替换为具体的NullPointerException
        if (catchClassName.equals("Exception") || catchClassName.equals("Throwable")) {
            varName = "NullPointerException.class";
        }
    }

    @Override
    public String generateContent(boolean isStaticMock, MockFramework mockFramework) {
        return "";
    }
}
