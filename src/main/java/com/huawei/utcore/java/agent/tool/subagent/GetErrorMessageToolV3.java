/*
 * Takes a test file path from a tool call and checks that file for compile problems. Only when
 * there are none does it run the file's main class as tests and report runtime failures to the
 * model. Every early exit sends exactly one message and returns "". The test outcome arrives
 * later, through the consumer built by onSuccess or through the error consumer passed to
 * RunTestUtil.runTest.
 */
package com.huawei.utcore.java.agent.tool.subagent;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.TriConsumer;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.CompileProblems;
import com.huawei.utcore.java.agent.bean.DTGlobalCallback;
import com.huawei.utcore.java.agent.bean.TestMethodExecutionResult;
import com.huawei.utcore.java.agent.util.CompileUtil;
import com.huawei.utcore.java.agent.util.RunTestUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 1. 获取编译错误
 * 2. 运行测试用例
 * 3. 获取运行错误信息, 反馈给模型
 */
public class GetErrorMessageToolV3 {

    /**
     * Always returns ""; every outcome, error or success, reaches the model only through the
     * callback.
     */
    public static String execute(Project project, JSONObject messageObj, JSONObject toolResult) {
        TriConsumer<Project, JSONObject, String> codeAgentSendModelRequestAsync
            = DTGlobalCallback.getCodeAgentSendModelRequestAsync();

        LogUtil.info("in_GetErrorMessageToolV3_execute");

        JSONObject arguments = toolResult.getJSONObject("arguments");
        if (Objects.isNull(arguments)) {
            codeAgentSendModelRequestAsync.accept(project, messageObj, "Error: arguments error");
            return "";
        }
        String testFilePath = arguments.getString("testFilePath");
        if (Objects.isNull(testFilePath)) {
            codeAgentSendModelRequestAsync.accept(project, messageObj, "Error: testFilePath error");
            return "";
        }
        // Absolute paths are kept; relative ones are joined to the project base path, which must
        // not be null.
        Path p = Paths.get(testFilePath);
        if (p.isAbsolute()) {
            testFilePath = p.toString();
        } else {
            testFilePath = Paths.get(Objects.requireNonNull(project.getBasePath()), testFilePath).toString();
        }

        // A path that resolves to no PSI file gets the same reply as a missing argument.
        PsiFile testFile = FileUtils.getPsiFile(testFilePath, project);
        if (testFile == null) {
            codeAgentSendModelRequestAsync.accept(project, messageObj, "Error: testFilePath error");
            return "";
        }

        Optional<PsiClass> testFileClass = PsiClassUtil.getMainClass(testFile);
        if (testFileClass.isEmpty()) {
            codeAgentSendModelRequestAsync.accept(project, messageObj, "未找到测试类, 请尝试其他方式");
            return "";
        }

        // 进行编译错误的检测
        LogUtil.info("in_CompileUtil_getProblems");
        // Any entry in the returned list stops here, and the tests are not run until the file
        // compiles cleanly.
        List<CompileProblems> compileProblems = CompileUtil.getProblems(testFile.getVirtualFile(), project);
        LogUtil.info("out_CompileUtil_getProblems: {}", compileProblems.size());
        if (!compileProblems.isEmpty()) {
            String compileErrorsMsg = CompileUtil.buildProblems(compileProblems);
            codeAgentSendModelRequestAsync.accept(project, messageObj, String.format(
                    "当前存在如下的编译错误：\n<error_msg>\n%s\n</error_msg>\n",
                    compileErrorsMsg));
            return "";
        }

        // 运行测试用例
        LogUtil.info("in_RunTestUtil_runTest");
        // The error consumer forwards runTest's failure text to the model unchanged.
        RunTestUtil.runTest(testFileClass.get(),
                onSuccess(messageObj, project, codeAgentSendModelRequestAsync),
                error -> codeAgentSendModelRequestAsync.accept(project, messageObj, error));
        LogUtil.info("out_RunTestUtil_runTest");

        LogUtil.info("out_GetErrorMessageToolV3_execute");
        return "";
    }

    /**
     * Builds the consumer that turns test results into exactly one model message.
     */
    private static Consumer<List<TestMethodExecutionResult>> onSuccess(JSONObject messageObj, Project project,
            TriConsumer<Project, JSONObject, String> codeAgentSendModelRequestAsync) {
        return results -> {
            // Null and empty lists are caught first; noneMatch on an empty stream is true and
            // would otherwise report success.
            if (CollectionUtils.isEmpty(results)) {
                codeAgentSendModelRequestAsync.accept(project, messageObj, "当前无结果, 请重新调用'GetErrorMessage'工具进行获取 ");
                LogUtil.info("runTest failed: no result generated");
                return;
            }
            if (results.stream().noneMatch(TestMethodExecutionResult::error)) {
                codeAgentSendModelRequestAsync.accept(project, messageObj, "当前的测试用例经过验证均已运行通过");
                LogUtil.info("runTest success");
                return;
            }
            // Only failing methods' messages are kept, one per line; for example, two failures
            // give two lines inside the error_msg tags.
            String runErrorsMsg = results.stream()
                    .filter(TestMethodExecutionResult::error)
                    .map(TestMethodExecutionResult::errorMessage)
                    .collect(Collectors.joining(System.lineSeparator()));
            String format = "当前的修复结果没有编译错误，但是存在如下的运行时错误:\n<error_msg>\n%s\n</error_msg>\n";
            String errorMsg = String.format(format, runErrorsMsg);
            LogUtil.info("runTest failed, send message, msg = {}", runErrorsMsg);
            codeAgentSendModelRequestAsync.accept(project, messageObj, errorMsg);
        };
    }
}
