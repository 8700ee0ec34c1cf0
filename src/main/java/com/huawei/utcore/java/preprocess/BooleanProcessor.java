/*
 * Works out three flags for the method under test and stores them on the shared ContextInfo:
 * whether its body calls any non-static method declared directly in its own class, and whether the
 * method itself is private or static.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Objects;

/**
 * 布尔信息解析类
 */
public class BooleanProcessor extends PreProcessor {
    /**
     * PreProcessor 构造方法
     *
     * @param contextInfo
     * @param srcMethod
     * @param testFrameworkEnum
     * @param mockFrameworkEnum
     */
    public BooleanProcessor(ContextInfo contextInfo, PsiMethod srcMethod, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(contextInfo, srcMethod, testFrameworkEnum, mockFrameworkEnum);
    }

    /**
     * 解析方法
     */
    @Override
    protected void parse() {
        // Walks every call expression nested anywhere in the method body and resolves it, dropping
        // calls that resolve to nothing. Methods from superclasses or nested classes don't count,
        // because the containing class must equal srcClass. Example: a call to this.helper(),
        // where helper is an instance method of the same class, makes the flag true, while a call
        // to a static method of that class does not.
        boolean hasNonStaticSourceClassCallee = PsiTreeUtil.findChildrenOfType(sourceMethod, PsiMethodCallExpression.class).stream()
                .map(PsiMethodCallExpression::resolveMethod)
                .filter(Objects::nonNull)
                .filter(psiMethod -> !psiMethod.hasModifierProperty(PsiModifier.STATIC))
                .filter(psiMethod -> Objects.equals(psiMethod.getContainingClass(), srcClass))
                .findAny().isPresent();
        contextInfo.setHasNonStaticSourceClassCallee(hasNonStaticSourceClassCallee);
        contextInfo.setPrivateMethod(sourceMethod.hasModifierProperty(PsiModifier.PRIVATE));
        contextInfo.setStaticMethod(sourceMethod.hasModifierProperty(PsiModifier.STATIC));
    }
}
