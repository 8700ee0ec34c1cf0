/*
 * Adds to testClass each field of saTestClass whose name no field of testClass already has, using
 * the inherited add helper.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 将SA中的字段添加到LLM生成的测试用例中
 *
 */
public class FieldProcessor extends PostProcessor {

    public FieldProcessor(PsiClass srcClass, PsiMethod sourceMethod, PsiClass llmTestClass, PsiClass saTestClass,
                          TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {
        // Names are captured once, before any add, and matching is by name alone, so a same-named
        // field with another type or initializer is not copied.
        final List<String> llmFieldNames =
                Stream.of(testClass.getFields()).map(PsiField::getName).collect(Collectors.toList());
        Stream.of(saTestClass.getFields()).filter(saField -> !llmFieldNames.contains(saField.getName()))
                .forEach(psiField -> add(testClass, psiField));
    }
}
