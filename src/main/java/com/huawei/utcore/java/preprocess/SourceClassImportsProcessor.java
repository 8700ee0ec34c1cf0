/*
 * Stores in the context the text of each import statement of the source file, in file order, with
 * textually equal statements kept once.
 */
package com.huawei.utcore.java.preprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.bean.ContextInfo;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiMethod;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SourceClassImportsProcessor extends PreProcessor {
    public SourceClassImportsProcessor(ContextInfo contextInfo, PsiMethod srcMethod, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(contextInfo, srcMethod, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void parse() {
        // A file without an import list leaves the context unset.
        PsiImportList importList = srcFile.getImportList();
        if (importList == null) {
            return;
        }
        // getImportStatements returns single-type and on-demand imports; static imports are not
        // part of this array.
        List<String> collect = Stream.of(importList.getImportStatements())
                .map(PsiElement::getText)
                .distinct()
                .collect(Collectors.toList());
        this.contextInfo.setSourceClassImports(collect);
    }
}
