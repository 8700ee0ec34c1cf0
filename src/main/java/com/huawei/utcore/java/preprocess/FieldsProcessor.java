/*
 * Collects the declaration text of the fields of the source method's class and stores the
 * deduplicated list on ContextInfo.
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
import java.util.stream.Stream;

public class FieldsProcessor extends PreProcessor {

    /**
     * FieldsProcessor 构造方法
     * @param info
     * @param srcMethod
     * @param testFrameworkEnum
     * @param mockFrameworkEnum
     */
    public FieldsProcessor(ContextInfo info, PsiMethod srcMethod, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(info, srcMethod, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void parse() {
        // A method with no containing class leaves the fields entry of ContextInfo untouched
        // rather than setting it to an empty list.
        if (Objects.isNull(srcClass)) {
            return;
        }
        // getFields yields the fields declared in this class, not inherited ones. distinct then
        // drops repeated declaration strings.
        List<String> fields = Stream.of(srcClass.getFields())
                .map(PreProcessUtil::getFieldDeclaration)
                .distinct()
                .collect(Collectors.toList());

        contextInfo.setFields(fields);
    }
}
