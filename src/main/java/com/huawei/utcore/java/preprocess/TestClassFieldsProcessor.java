/*
 * Describes each field declared in the test class as a map and stores the list in the context.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TestClassFieldsProcessor extends PreProcessor {
    public TestClassFieldsProcessor(ContextInfo contextInfo, PsiMethod srcMethod, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(contextInfo, srcMethod, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void parse() {
        // Only fields declared in saTestClass itself are listed, in declaration order.
        List<Map<String, Object>> list = new ArrayList<>();
        Stream.of(saTestClass.getFields())
                .forEach(
                        psiField -> {
                            // Each map holds three keys. annotations is the list of annotation
                            // texts such as @Mock. className is the type's presentable text, which
                            // omits packages, e.g. List<String> rather than
                            // java.util.List<java.lang.String>. fieldName is the field's name.
                            Map<String, Object> map = new HashMap<>();
                            List<String> collect = Stream.of(psiField.getAnnotations())
                                    .map(PsiElement::getText)
                                    .collect(Collectors.toList());
                            map.put("annotations", collect);
                            map.put("className", psiField.getType().getPresentableText());
                            map.put("fieldName", psiField.getName());
                            list.add(map);
                        }
                );
        this.contextInfo.setTestClassFields(list);
    }
}
