/*
 * Counts generated test cases, with 'TEST' as the marker in both methods. One counts lines of raw
 * text, the other counts reference elements of a parsed file. A private helper writes a file's
 * text to a given path.
 */
package com.huawei.utcore.cxx.utils;

import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.Strings;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class AnalyzeUtil {
    /**
     * c/c++ 非符号表路径的分析回答时测试用例数量分析
     *
     * @param project Project
     * @param testCaseString String
     * @param language String
     * @return long
     */
    public static long convertAndCountTestCases(Project project, String testCaseString, String language) {
        // Languages outside this list are only logged; counting still goes ahead with the same
        // line-based rule.
        final List<String> processRange = new ArrayList<>(Arrays.asList("c", "cxx", "cpp", "c++"));
        if (!processRange.contains(language)) {
            LogUtil.info("convertAndCountTestCases: Language {} is not CLikeLang.", language);
        }
        return countByRegex(testCaseString);
    }

    public static long countTestCases(PsiFile psiFile) {
        Collection<OCReferenceElement> testMacros = PsiTreeUtil.findChildrenOfType(psiFile, OCReferenceElement.class);
        if (testMacros.isEmpty()) {
            return 0;
        }
        // Every reference element whose text contains 'TEST' counts once, so TEST, TEST_F and
        // HWTEST macro names each add one.
        return testMacros.stream().map(PsiElement::getText)
            .filter(Objects::nonNull)
            .filter(text -> text.contains("TEST"))
            .count();
    }

    public static long countByRegex(String text) {
        if (Strings.isEmpty(text)) {
            return 0;
        }
        // Example: 'TEST(A, b) {}\nint x;\nTEST_F(C, d) {}' splits into three lines, two
        // containing 'TEST', giving 2; null or empty text gives 0.
        return Arrays.stream(text.split("\n"))
            .filter(snippet -> snippet.contains("TEST"))
            .count();
    }

    /**
     * 生成指定文件路径的CPP文件
     *
     * @param psiFile PsiFile
     * @param outputPath String
     */
    private static void generateCppFile(PsiFile psiFile, String outputPath) {
        // Write failures are logged, not thrown.
        try (FileWriter fileWriter = new FileWriter(outputPath)) {
            fileWriter.write(psiFile.getText());
        } catch (IOException e) {
            LogUtil.error("generateCppFile: Write error.", e);
        }
    }
}
