/*
 * Summarizes the compile state of a generated test file. The problems reported by CompileUtil
 * decide the exit code. On failure the result also records a formatted message, error counts and a
 * cropped copy of the test content. The PsiFile overload only unpacks the file, project and text
 * and delegates to the VirtualFile form.
 */
package com.huawei.utcore.java.agent.bean;

import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.util.CodeCropUtil;
import com.huawei.utcore.java.agent.util.CompileUtil;
import com.huawei.utcore.java.agent.util.StatisticUtil;
import com.huawei.utcore.java.utils.AnalyzeUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

@Data
public class CompileResult {
    private int exitCode;

    private int testCaseCount;

    private int compileErrorCount;

    private int compileErrorCaseCount;

    private String compileMessage;

    private String cropTestFileContent;

    private int compileCode;

    /**
     * Starts with an empty message and zero counts, so a fresh result never has a null message.
     * exitCode and compileCode default to 0, and cropTestFileContent stays null.
     */
    public CompileResult() {
        this.compileMessage = StringUtils.EMPTY;
        this.testCaseCount = 0;
        this.compileErrorCount = 0;
        this.compileErrorCaseCount = 0;
    }

    public static CompileResult collectCompileResult(VirtualFile testVf, Project project, String testFileContent) {
        CompileResult compileResult = new CompileResult();
        List<CompileProblems> errorMsg = CompileUtil.getProblems(testVf, project);
        LogUtil.info("Code Generation errorMsg. errorMsg: {}, testFileContent: {}", errorMsg, testFileContent);
        // Test cases are counted before branching, so failing and successful results both carry
        // the count.
        int testCaseCount = AnalyzeUtil.countNumOfTestCases(Language.JAVA.getValue(), testFileContent, project);
        if (!errorMsg.isEmpty()) {
            // Any reported problem gives exit code 1. For example, three problems give
            // compileErrorCount 3, while compileErrorCaseCount is computed separately by
            // StatisticUtil.
            compileResult.setExitCode(1);
            compileResult.setCompileMessage(CompileUtil.buildProblems(errorMsg));
            compileResult.setTestCaseCount(testCaseCount);
            compileResult.setCompileErrorCount(errorMsg.size());
            int compileErrorCaseCount = StatisticUtil.getErrorCaseCountNotCompileByProblemsV2(errorMsg, testFileContent, project);
            compileResult.setCompileErrorCaseCount(compileErrorCaseCount);
            compileResult.setCropTestFileContent(CodeCropUtil.cropTestFileContent(errorMsg, project, testFileContent));
        } else {
            // On a clean compile, cropTestFileContent stays null and both error counts stay 0.
            compileResult.setExitCode(0);
            compileResult.setCompileMessage(StringUtils.EMPTY);
            compileResult.setTestCaseCount(testCaseCount);
        }
        return compileResult;
    }

    public static CompileResult collectCompileResult(PsiFile testFile) {
        return collectCompileResult(testFile.getVirtualFile(), testFile.getProject(), testFile.getText());
    }
}
