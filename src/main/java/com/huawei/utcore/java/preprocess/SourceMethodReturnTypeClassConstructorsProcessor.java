/*
 * Stores in the context the constructor signatures of the class named by the method's return type.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class SourceMethodReturnTypeClassConstructorsProcessor extends PreProcessor {
    public SourceMethodReturnTypeClassConstructorsProcessor(ContextInfo contextInfo, PsiMethod srcMethod, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(contextInfo, srcMethod, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    protected void parse() {
        List<String> list = new ArrayList<>();
        // When PsiTypeUtil yields no class for the return type, an empty list is stored. A class
        // without declared constructors also gives an empty list, since getConstructors lists only
        // explicit ones.
        PsiTypeUtil.getOptionalPsiClass(sourceMethod.getReturnType()).ifPresent(
                psiClass -> Stream.of(psiClass.getConstructors()).map(PreProcessUtil::getMethodSignature).forEach(list::add)
        );
        contextInfo.setSourceMethodReturnTypeClassConstructors(list);

    }
}
