/*
 * Stores the names of the private methods the source method calls.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;

import java.util.List;
import java.util.stream.Collectors;

public class PrivateCalleesProcessor extends PreProcessor {

    /**
     * PreProcessor 构造方法
     *
     * @param contextInfo
     * @param srcMethod
     * @param testFrameworkEnum
     * @param mockFrameworkEnum
     */
    public PrivateCalleesProcessor(ContextInfo contextInfo, PsiMethod srcMethod, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(contextInfo, srcMethod, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void parse() {
        // Names are not deduplicated, but callees is distinct per method. Calling private
        // overloads log(int) and log(String) therefore yields "log" twice, while calling log(int)
        // twice yields it once.
        List<String> privateCalleeNames = callees.stream()
                .filter(method -> method.hasModifierProperty(PsiModifier.PRIVATE))
                .map(PsiMethod::getName)
                .collect(Collectors.toList());

        contextInfo.setPrivateCallees(privateCalleeNames);
    }

}
