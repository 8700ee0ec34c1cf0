/*
 * Records the text of each #include in the source file that resolves to a file whose name ends in
 * .h, dropping repeated texts.
 */
package com.huawei.utcore.cxx.preprocess;

import com.huawei.utcore.cxx.bean.CppContextInfo;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCIncludeDirective;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

// 当前方法所在的文件include 信息解析
public class IncludesProcessor extends CppPreProcessor {
    public IncludesProcessor(CppContextInfo contextInfo, OCFunctionDefinition functionDefinition) {
        super(contextInfo, functionDefinition);
    }

    @Override
    public void parse() {
        List<String> includes = PsiTreeUtil.findChildrenOfType(ocFile, OCIncludeDirective.class)
                .stream().filter(Objects::nonNull)
                .filter(includeDirective -> includeDirective.getIncludedFile() != null && includeDirective.getIncludedFile().getName().endsWith(".h"))
                .map(PsiElement::getText)
                .distinct()
                .collect(Collectors.toList());
        contextInfo.setSourceFileIncludeInfo(includes);
    }
}
