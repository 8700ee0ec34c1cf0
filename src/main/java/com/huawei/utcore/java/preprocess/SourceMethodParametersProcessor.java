/*
 * Stores in the context the source text of each parameter of the method under test, in declaration
 * order.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SourceMethodParametersProcessor extends PreProcessor {
    public SourceMethodParametersProcessor(ContextInfo contextInfo,
                                           PsiMethod srcMethod,
                                           TestFrameworkEnum testFramework,
                                           MockFrameworkEnum mockFramework) {
        super(contextInfo, srcMethod, testFramework, mockFramework);
    }

    @Override
    protected void parse() {
        // Each entry is the whole parameter text, so annotations and modifiers are kept, e.g.
        // "@NotNull final String name". A method with no parameters yields an empty list.
        List<String> collect = Stream.of(sourceMethod.getParameterList().getParameters())
                .map(PsiElement::getText)
                .collect(Collectors.toList());
        contextInfo.setParametersDefinitions(collect);
    }
}
