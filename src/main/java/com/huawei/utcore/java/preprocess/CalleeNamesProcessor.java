/*
 * Publishes the distinct names of the methods the source method calls, leaving out private methods
 * and anything PsiMethodUtil treats as a getter or setter.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;

import java.util.List;
import java.util.stream.Collectors;

public class CalleeNamesProcessor extends PreProcessor {

    /**
     * PreProcessor 构造方法
     *
     * @param contextInfo
     * @param srcMethod
     * @param testFrameworkEnum
     * @param mockFrameworkEnum
     */
    public CalleeNamesProcessor(ContextInfo contextInfo, PsiMethod srcMethod, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(contextInfo, srcMethod, testFrameworkEnum, mockFrameworkEnum);
    }

    /**
     * 解析方法
     */
    @Override
    public void parse() {
        // Works on the shared callees list and keeps names rather than methods, so overloads
        // collapse. Example: calls to non-private save(int) and save(String) yield the single
        // entry "save". Order follows first appearance in callees.
        List<String> names = callees.stream()
                .filter(psiMethod -> !psiMethod.hasModifierProperty(PsiModifier.PRIVATE))
                .filter(psiMethod -> !PsiMethodUtil.isGetter(psiMethod) && !PsiMethodUtil.isSetter(psiMethod))
                .map(PsiMethod::getName)
                .distinct()
                .collect(Collectors.toList());

        contextInfo.setCalleeNames(names);
    }

}
