/*
 * Copies the package name, the class name and the method name of the method under test into
 * ContextInfo.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.intellij.psi.PsiMethod;

/**
 * 名称解析类
 */
public class NameProcessor extends PreProcessor {
    /**
     * PreProcessor 构造方法
     *
     * @param contextInfo
     * @param srcMethod
     * @param testFrameworkEnum
     * @param mockFrameworkEnum
     */
    public NameProcessor(ContextInfo contextInfo, PsiMethod srcMethod, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(contextInfo, srcMethod, testFrameworkEnum, mockFrameworkEnum);
    }

    /**
     * 解析方法
     */
    @Override
    public void parse() {
        // The package name is passed through as given. The class name is read from srcClass, which
        // must be non-null at this point.
        contextInfo.setPackageInfo(srcFile.getPackageName());
        contextInfo.setSourceClassName(srcClass.getName());
        contextInfo.setSourceMethodName(sourceMethod.getName());
    }
}
