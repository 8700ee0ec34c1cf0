/*
 * Lists the file-level variables of the source file that the source method refers to. It resolves
 * every reference in the method, then keeps each declaration placed directly in a namespace, not a
 * parameter or function declaration, whose text contains one of the resolved texts.
 */
package com.huawei.utcore.cxx.preprocess;

import com.huawei.utcore.cxx.bean.CppContextInfo;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCCppNamespace;
import com.jetbrains.cidr.lang.psi.OCDeclaration;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.impl.OCFunctionDeclarationImpl;
import com.jetbrains.cidr.lang.psi.impl.OCParameterDeclarationImpl;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

// 当前方法所在的文件的其他全局变量解析
public class FieldsProcessor extends CppPreProcessor {
    public FieldsProcessor(CppContextInfo contextInfo, OCFunctionDefinition functionDefinition) {
        super(contextInfo, functionDefinition);
    }

    @Override
    public void parse() {
        List<String> funcRefResTextList = PsiTreeUtil.findChildrenOfType(sourceMethod, OCReferenceElement.class)
                .stream()
                .map(PsiReference::resolve)
                .filter(Objects::nonNull)
                .map(PsiElement::getText)
                .collect(Collectors.toList());

        List<String> globalFields = PsiTreeUtil.findChildrenOfType(ocFile, OCDeclaration.class)
                .stream()
                // 过滤函数参数和函数声明
                .filter(ocDeclaration -> !(ocDeclaration instanceof OCParameterDeclarationImpl) && !(ocDeclaration instanceof OCFunctionDeclarationImpl))
                .filter(ocDeclaration -> ocDeclaration.getContext() instanceof OCCppNamespace)
                .map(PsiElement::getText)
                .filter(text -> funcRefResTextList.stream().anyMatch(text::contains))
                .collect(Collectors.toList());
        contextInfo.setSourceFileGlobalFields(globalFields);
    }
}
