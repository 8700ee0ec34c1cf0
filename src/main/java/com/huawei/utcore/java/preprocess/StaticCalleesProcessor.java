/*
 * Stores in the context, as ClassName.methodName strings, the static methods among the collected
 * callees that belong to a class other than the source class. Methods judged to be JDK methods by
 * PsiClassUtil.isJDKMethod are left out.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.intellij.psi.PsiMethod;

import java.util.List;
import java.util.stream.Collectors;

public class StaticCalleesProcessor extends PreProcessor {
    public StaticCalleesProcessor(ContextInfo contextInfo, PsiMethod srcMethod, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(contextInfo, srcMethod, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void parse() {
        // Callees without a containing class are dropped before the later filters read it.
        // Overloads of one method give identical strings, e.g. Helper.build for both build() and
        // build(int).
        List<String> collect = callees.stream()
                .filter(method -> method.hasModifierProperty("static"))
                .filter(method -> method.getContainingClass() != null)
                .filter(method -> !PsiClassUtil.isJDKMethod(method.getContainingClass()))
                .filter(method -> !method.getContainingClass().equals(srcClass))
                .map(method -> method.getContainingClass().getName() + "." + method.getName())
                .collect(Collectors.toList());

        this.contextInfo.setStaticCallees(collect);
    }
}
