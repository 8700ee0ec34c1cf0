/*
 * Lists the signatures of the other methods of the same class that the source method calls, and
 * stores them on ContextInfo.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.psi.PsiMethod;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 同类方法解析类
 */
public class OtherMethodsProcessor extends PreProcessor {
    /**
     * PreProcessor 构造方法
     *
     * @param context
     * @param srcMethod
     * @param testFrameworkEnum
     * @param mockFrameworkEnum
     */
    public OtherMethodsProcessor(ContextInfo context, PsiMethod srcMethod, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(context, srcMethod, testFrameworkEnum, mockFrameworkEnum);
    }

    /**
     * 解析方法
     */
    @Override
    public void parse() {
        // With no containing class there is nothing to compare against, so otherFunctions is left
        // unset.
        if (Objects.isNull(srcClass)) {
            return;
        }
        // Recursive calls to the source method itself are removed, and only methods declared
        // directly in srcClass survive, so calls into superclasses or nested classes are excluded.
        // distinct then merges equal signature strings.
        List<String> otherFunctions = callees.stream()
                .filter(psiMethod -> !psiMethod.equals(sourceMethod))
                .filter(psiMethod -> Objects.equals(psiMethod.getContainingClass(), srcClass))
                .map(PreProcessUtil::getMethodSignature)
                .distinct()
                .collect(Collectors.toList());

        contextInfo.setOtherFunctions(otherFunctions);
    }
}
