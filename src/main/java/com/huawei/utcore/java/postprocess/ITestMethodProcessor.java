package com.huawei.utcore.java.postprocess;

import com.intellij.psi.PsiMethod;

/**
 * 处理测试方法接口
 *
 */
public interface ITestMethodProcessor {
    /**
     * 修复测试方法
     *
     * @param testMethod 待修复的测试方法
     */
    void fixTestMethod(PsiMethod testMethod);
}
