/*
 * Turns every resolved callee of the source method into a key-value description via
 * PreProcessUtil.parseMethod and stores the list on ContextInfo.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.psi.PsiMethod;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CalleesProcessor extends PreProcessor {

    /**
     * PreProcessor 构造方法
     *
     * @param contextInfo
     * @param srcMethod
     * @param testFrameworkEnum
     * @param mockFrameworkEnum
     */
    public CalleesProcessor(ContextInfo contextInfo, PsiMethod srcMethod, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(contextInfo, srcMethod, testFrameworkEnum, mockFrameworkEnum);
    }

    /**
     * 解析方法
     */
    @Override
    public void parse() {
        // Nothing is filtered here, so private methods, getters and setters are all included. The
        // list holds one map per distinct callee, in the order the callees list holds them.
        List<Map<String, Object>> calleeInfos = callees.stream()
                .map(PreProcessUtil::parseMethod)
                .collect(Collectors.toList());

        contextInfo.setCallees(calleeInfos);
    }

}
