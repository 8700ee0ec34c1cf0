/*
 * Takes a model tool call that names a test file, and reports that file's compile errors or
 * test-run failures back to the model. Every outcome, including bad arguments, goes out through
 * the asynchronous model-request callback, and execute itself returns an empty string on every
 * path. The work runs in a fixed order. First the arguments are checked and the path is resolved
 * to a PSI file with a main class. Next come the file's compile problems, then the PSI error
 * check, and only then is the test class run. The last two steps run on the dispatch thread,
 * either directly or through invokeLater, and the run's outcome is turned into a message by the
 * consumer from onSuccess.
 */
package com.huawei.utcore.java.agent.tool.subagent;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.TriConsumer;
import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.common.utils.ApplicationUtil;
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
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 获取测试文件的编译错误或运行时错误，并发送给模型
 */
public class GetErrorMessageToolV4 {
    /**
     * The return value carries nothing, because every result, error or success, reaches the model
     * asynchronously through the callback with the same messageObj. When execute is called off the
     * dispatch thread, it returns before the error check and the test run have happened.
     */
    public static String execute(Project project, JSONObject messageObj, JSONObject toolResult) {
        // The callback comes from the global holder on each call, and each early exit below sends
        // its error text through it before returning.
        TriConsumer<Project, JSONObject, String> codeAgentSendModelRequestAsync
                = DTGlobalCallback.getCodeAgentSendModelRequestAsync();
        LogUtil.info("in_GetErrorMessageToolV3_execute");
        JSONObject arguments = toolResult.getJSONObject("arguments");
        // 1、校验参数是否正确
        if (Objects.isNull(arguments)) {
            codeAgentSendModelRequestAsync.accept(project, messageObj, "Error: arguments error");
            return "";
        }
        String testFilePath = arguments.getString("testFilePath");
        if (testFilePath == null) {
            codeAgentSendModelRequestAsync.accept(project, messageObj, "Error: testFilePath error");
            return "";
        }
        // 判断是否为绝对路径
        Path inputPath = Paths.get(testFilePath);
        // A relative testFilePath is resolved against the project base path. For example,
        // "src/test/FooTest.java" with base "/work/app" becomes "/work/app/src/test/FooTest.java".
        // requireNonNull throws if the project has no base path.
        String absoluteTestFilePath;
        if (inputPath.isAbsolute()) {
            absoluteTestFilePath = inputPath.toString();
        } else {
            // 处理相对路径
            absoluteTestFilePath = Paths.get(Objects.requireNonNull(project.getBasePath()), testFilePath).toString();
        }

        // A path that resolves to no PSI file is reported with the same "testFilePath error" text
        // as a missing argument.
        PsiFile testFile = FileUtils.getPsiFile(absoluteTestFilePath, project);
        if (testFile == null) {
            codeAgentSendModelRequestAsync.accept(project, messageObj, "Error: testFilePath error");
            return "";
        }
        // 2. 查找测试文件中是否存在测试类
        Optional<PsiClass> testFileClass = PsiClassUtil.getMainClass(testFile);
        if (testFileClass.isEmpty()) {
            codeAgentSendModelRequestAsync.accept(project, messageObj, "未找到测试类, 请尝试其他方式");
            return "";
        }
        // 3. 先获取文件的编译问题，如果有编译错误则首先处理编译错误
        LogUtil.info("in_CompileUtil_getProblems");
        // Compile problems are checked first. If any exist, they are sent wrapped in error_msg
        // tags and the tests are never run.
        List<CompileProblems> compileProblems = CompileUtil.getProblems(testFile.getVirtualFile(), project);
        LogUtil.info("out_CompileUtil_getProblems: {}", compileProblems.size());
        // An AtomicReference is used because the invokeLater lambda below assigns this value, and
        // a lambda can only capture effectively final locals.
        AtomicReference<String> compileErrorsMsg = new AtomicReference<>("");
        if (!compileProblems.isEmpty()) {
            compileErrorsMsg.set(CompileUtil.buildProblems(compileProblems));
            String msg = String.format("当前存在如下的编译错误：\n<error_msg>\n%s\n</error_msg>\n", compileErrorsMsg.get());
            codeAgentSendModelRequestAsync.accept(project, messageObj, msg);
            return "";
        }

        LogUtil.info("ApplicationUtil_isDispatchThread: {}", ApplicationUtil.isDispatchThread());
        // The error check and the test run happen on the dispatch thread. If the caller is already
        // on it they run inline; otherwise the same steps are queued with invokeLater.
        if (ApplicationUtil.isDispatchThread()) {
            // 1. 使用CompileUtil.getErrors获取错误，如果错误则直接返回错误消息
            LogUtil.info("in_CompileUtil_getErrors");
            List<UTErrorMsg> compileErrors = CompileUtil.getErrors(testFile);
            LogUtil.info("out_CompileUtil_getErrors");
            if (!compileErrors.isEmpty()) {
                compileErrorsMsg.set(CompileUtil.buildErrorMsg(compileErrors));
                String msg = String.format("当前存在如下的编译错误：\n<error_msg>\n%s\n</error_msg>\n",
                        compileErrorsMsg.get());
                codeAgentSendModelRequestAsync.accept(project, messageObj, msg);
                return "";
            }
            // 2. 运行测试并监听run结果
            LogUtil.info("in_RunTestUtil_runTest");
            // Per-method results go to the onSuccess consumer. A failure string from the runner is
            // forwarded to the model as it is, with no wrapping.
            RunTestUtil.runTest(testFileClass.get(),
                    onSuccess(messageObj, project, codeAgentSendModelRequestAsync),
                    error -> codeAgentSendModelRequestAsync.accept(project, messageObj, error));
            LogUtil.info("out_RunTestUtil_runTest");
        } else {
            // These are the same two steps as the inline branch, deferred to the dispatch thread.
            // The early return inside only leaves this lambda.
            ApplicationUtil.invokeLater(() -> {
                // 1. 使用CompileUtil.getErrors获取错误，如果错误则直接返回错误消息
                LogUtil.info("in_CompileUtil_getErrors");
                List<UTErrorMsg> compileErrors = CompileUtil.getErrors(testFile);
                LogUtil.info("out_CompileUtil_getErrors");
                if (!compileErrors.isEmpty()) {
                    compileErrorsMsg.set(CompileUtil.buildErrorMsg(compileErrors));
                    String msg = String.format("当前存在如下的编译错误：\n<error_msg>\n%s\n</error_msg>\n",
                            compileErrorsMsg.get());
                    codeAgentSendModelRequestAsync.accept(project, messageObj, msg);
                    return;
                }
                // 2. 运行测试并监听run结果
                LogUtil.info("in_RunTestUtil_runTest");
                RunTestUtil.runTest(testFileClass.get(),
                        onSuccess(messageObj, project, codeAgentSendModelRequestAsync),
                        error -> codeAgentSendModelRequestAsync.accept(project, messageObj, error));
                LogUtil.info("out_RunTestUtil_runTest");
            });
        }
        LogUtil.info("out_GetErrorMessageToolV3_execute");
        return "";
    }

    /**
     * Builds the consumer for test results. Null or empty results ask the model to call
     * GetErrorMessage again. If no method has an error, it reports that all tests pass. Otherwise
     * it sends only the failing methods' messages, joined by the system line separator; for
     * example, three results with two errors yield those two messages, one per line, inside
     * error_msg tags.
     */
    private static Consumer<List<TestMethodExecutionResult>> onSuccess
            (JSONObject messageObj, Project project, TriConsumer<Project, JSONObject, String> codeAgentSendModelRequestAsync) {
        return results -> {
            if (CollectionUtils.isEmpty(results)) {
                codeAgentSendModelRequestAsync.accept(project, messageObj, "当前无结果, " +
                        "请重新调用'GetErrorMessage'工具进行获取 ");
                LogUtil.info("runTest failed: no result generated");
                return;
            }
            if (results.stream().noneMatch(TestMethodExecutionResult::error)) {
                codeAgentSendModelRequestAsync.accept(project, messageObj, "当前的测试用例经过验证均已运行通过");
                LogUtil.info("runTest success");
                return;
            }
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
