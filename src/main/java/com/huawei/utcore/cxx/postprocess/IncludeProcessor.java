/*
 * Makes sure the generated test file includes gtest/gtest.h, and also gmock/gmock.h when its text
 * uses one of the gMock macros or call names in keywords. postProcess scans the existing
 * directives by substring to see which headers are present. It then inserts each missing directive
 * before the first existing directive, or before the file's first child when there are none. The
 * gmock keyword scan runs only when gmock is not already included.
 */
package com.huawei.utcore.cxx.postprocess;

import com.huawei.utcore.cxx.utils.PsiElementUtil;
import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCIncludeDirective;
import com.jetbrains.cidr.lang.psi.OCPsiFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 为 LLM 生成的测试用例补全缺失的 #include <gtest/gtest.h>，
 * 以及在使用 mock 相关宏时缺失的 #include <gmock/gmock.h>
 */
public class IncludeProcessor extends PostProcessor {
    /**
     * These are matched as raw substrings of the whole file text, so occurrences inside comments
     * or string literals also count.
     */
    private final List<String> keywords = Arrays.asList("MOCK_METHOD", "EXPECT_CALL(", "ON_CALL(", ".WillOnce(",
            ".WillRepeatedly(", ".WillByDefault(");

    public IncludeProcessor(OCFunctionDefinition srcMethod, OCPsiFile llmTestFile) {
        super(srcMethod, llmTestFile);
    }

    @Override
    protected void postProcess() {
        Collection<OCIncludeDirective> ocIncludeDirectives = PsiTreeUtil.findChildrenOfType(llmTestFile,
                OCIncludeDirective.class);

        boolean isContainGTest = false;
        boolean isContainGmock = false;

        String gtestStr = "gtest/gtest.h";
        String gmockStr = "gmock/gmock.h";

        for (OCIncludeDirective ocIncludeDirective : ocIncludeDirectives) {
            String includeText = ocIncludeDirective.getText();
            // A substring test, so quoted forms and prefixed paths such as
            // "third_party/gtest/gtest.h" also count as present.
            if (!isContainGTest && includeText.contains(gtestStr)) {
                isContainGTest = true;
                continue;
            }
            if (!isContainGmock && includeText.contains(gmockStr)) {
                isContainGmock = true;
                continue;
            }
            if (isContainGTest && isContainGmock) {
                break;
            }
        }
        String includeGTest = "#include <gtest/gtest.h>";
        String includeGmock = "#include <gmock/gmock.h>";
        Language language = llmTestFile.getLanguage();
        // 没有 include 时插入到文件开头
        PsiElement anchor = ocIncludeDirectives.isEmpty() ? llmTestFile.getFirstChild()
                : new ArrayList<>(ocIncludeDirectives).get(0);
        if (!isContainGTest) {
            PsiElement includePsiElement = PsiElementUtil.createPsiElementFromText(project, includeGTest, language);
            if (includePsiElement != null) {
                llmTestFile.addBefore(includePsiElement, anchor);
            }
        }
        if (!isContainGmock) {
            boolean containKeywords = isContainKeywords();
            if (containKeywords) {
                PsiElement includePsiElement = PsiElementUtil.createPsiElementFromText(project, includeGmock, language);
                if (includePsiElement != null) {
                    llmTestFile.addBefore(includePsiElement, anchor);
                }
            }
        }
    }

    private boolean isContainKeywords() {
        String text = llmTestFile.getText();
        // Empty or whitespace-only file text returns false, so no gmock include is added.
        if (StringUtils.isNotBlank(text)) {
            for (String keyword : keywords) {
                if (text.contains(keyword)) {
                    return true;
                }
            }
        }
        return false;
    }
}
