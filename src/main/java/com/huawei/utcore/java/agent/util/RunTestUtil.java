/*
 * Launches an IntelliJ run configuration for a test class and reports the per-method outcomes
 * through callbacks, alongside helpers that cut a test log down to its failure summary and build a
 * Maven test command line. runTest claims a per-class AtomicBoolean in RUNNING_STATUS, then on the
 * UI thread resolves a configuration in a non-blocking read action. It registers a Disposable in
 * DISPOSABLES that owns a message-bus subscription, and then executes the configuration. The
 * listener from buildListener reacts only to events carrying that exact settings object; on
 * termination or failure to start it calls one callback, and cleanup then disposes the Disposable
 * and clears the flag so the class can run again.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.ApplicationUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.TestMethodExecutionResult;
import com.huawei.utcore.java.utils.UIUtils;
import com.intellij.execution.ExecutionListener;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiQualifiedNamedElement;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class RunTestUtil {
    /**
     * Character limit above which extractFullError narrows the extracted text; a result still
     * longer than this is cut to MAX_LINE lines.
     */
    private static final int MAX_ERROR_MESSAGE_LENGTH = 25000;
    /**
     * Line cap, applied only when the narrowed text still exceeds MAX_ERROR_MESSAGE_LENGTH.
     */
    private static final int MAX_LINE = 100;

    // 存储每个测试类的运行状态，防止并发重复运行
    private static final Map<PsiClass, AtomicBoolean> RUNNING_STATUS = new ConcurrentHashMap<>();
    // 存储Disposable对象，以便在测试结束时精准释放
    private static final Map<PsiClass, Disposable> DISPOSABLES = new ConcurrentHashMap<>();

    /**
     * Returns the log from the first "Tests run: ..., Time elapsed: N s" summary to the end, or an
     * empty string when the input is null, empty or has no such summary; for example
     * "build...\nTests run: 3, Failures: 1, Errors: 0, Skipped: 0, Time elapsed: 0.5 s\n<trace>"
     * yields the text starting at "Tests run:".
     */
    public static String extractFullError(String logContent) {
        if (logContent == null || logContent.isEmpty()) {
            return "";
        }
        // 找到第一个 "Tests run:" 的位置
        String patternStr = "Tests run: (\\d+), Failures: (\\d+), Errors: (\\d+), Skipped: (\\d+), Time elapsed: [\\d.]+ s";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(logContent);

        if (!matcher.find()) {
            return "";
        }

        // Starting at the match start keeps the summary line itself in the result.
        int startIndex = matcher.start();

        String result = logContent.substring(startIndex);

        // 若单次错误堆栈信息长度大于最大限制, 只保留失败用例的报错信息
        if (result.length() > MAX_ERROR_MESSAGE_LENGTH) {
            // Collects the text of every summary line so that the first two can be located.
            List<String> matches = new ArrayList<>();
            // 重新从头开始匹配（使用原始logContent）
            Matcher newMatcher = pattern.matcher(logContent);

            while (newMatcher.find()) {
                matches.add(newMatcher.group());
            }

            // With a single summary the result is the same tail as before, so only the line cap
            // below can shorten it.
            if (matches.size() == 1) {
                // 只有一个匹配项，从第一个匹配位置到结尾
                result = logContent.substring(startIndex);
            } else if (matches.size() > 1) {
                // 有两个或更多匹配项，从第一个匹配位置到第二个匹配位置前
                int firstMatchEnd = logContent.indexOf(matches.get(0));
                // Both values are start positions found by indexOf on the matched text; if the
                // first two summaries have identical text the indexes are equal and the check
                // below leaves the result unchanged.
                int secondMatchStart = logContent.indexOf(matches.get(1));
                if (firstMatchEnd >= 0 && secondMatchStart > firstMatchEnd) {
                    // Keeps the span from the first summary up to, but not including, the second;
                    // summaries at 100 and 40100 give 40000 characters before trimming.
                    result = logContent.substring(firstMatchEnd, secondMatchStart).trim();
                }
            }
            // If the narrowed span is still too long, only the first 100 lines survive.
            if (result.length() > MAX_ERROR_MESSAGE_LENGTH) {
                // 取前面 MAX_LINE 行
                String[] lines = result.split("\n");
                StringBuilder truncatedResult = new StringBuilder();
                // lineCount is the smaller of the cap and the actual line count, so a 30-line
                // result keeps all 30 lines.
                for (int i = 0, lineCount = Math.min(MAX_LINE, lines.length); i < lineCount; i++) {
                    truncatedResult.append(lines[i]).append("\n");
                }
                // Trimming drops the newline appended after the last kept line.
                result = truncatedResult.toString().trim();
            }

        }
        LogUtil.info("[Extract Error Msg] " + result);
        return result;
    }

    /**
     * 使用 Java 8 特性构建 Maven 命令列表的通用方法
     */
    public static List<String> buildMavenCommand(String className, String settingsFile) {
        // 基础命令部分
        Stream<String> baseStream = Stream.of("cmd", "/c", "mvn", "clean", "test");

        // settings 文件部分（可选）
        Stream<String> settingsStream = (settingsFile != null && !settingsFile.trim().isEmpty())
                ? Stream.of("-s", settingsFile.trim())
                : Stream.empty();

        // 固定参数部分
        Stream<String> fixedArgsStream = Stream.of(
                "-D", "test=" + className,
                "-D", "failIfNoTests=false"
        );

        // 组合所有部分
        return Stream.concat(
                        baseStream,
                        Stream.concat(
                                settingsStream,
                                fixedArgsStream
                        )
                )
                .collect(Collectors.toList());
    }

    /**
     * 执行指定的测试类。
     *
     * @param psiClass  要执行的测试类
     * @param onSuccess 测试进程结束后接收执行结果的回调
     * @param onError   测试无法启动时的回调
     */
    public static void runTest(PsiClass psiClass, Consumer<List<TestMethodExecutionResult>> onSuccess, Consumer<String> onError) {
        // PSI reads are wrapped in ReadAction so they hold the read lock whichever thread calls
        // this; containingFile is reused later to build the run location.
        PsiFile containingFile = ReadAction.compute(psiClass::getContainingFile);

        // Requires the class to have a containing file with a virtual file; this runs before the
        // running flag is claimed.
        LogUtil.info("Starting to run test, Target file: {}", containingFile.getVirtualFile().getPath());

        final Project project = ReadAction.compute(psiClass::getProject);

        // 检查是否已在运行，防止重复启动
        AtomicBoolean isRunning = RUNNING_STATUS.computeIfAbsent(psiClass, k -> new AtomicBoolean(false));
        // compareAndSet lets one caller per PsiClass proceed; a second call while the flag is true
        // returns without invoking either callback.
        if (!isRunning.compareAndSet(false, true)) {
            LogUtil.warn("Test already running for: " + psiClass.getName());
            return;
        }

        // 在 UI 线程中异步触发
        ApplicationUtil.invokeLater(() -> {
            // The project can be disposed between scheduling and execution; the flag is reset so a
            // later run of this class is not blocked.
            if (project.isDisposed()) {
                isRunning.set(false); // Reset flag on abort
                LogUtil.error("Project is disposed. Aborting.");
                return;
            }

            try {
                Executor executor = DefaultRunExecutor.getRunExecutorInstance();
                // The run configuration is derived from the whole file's location rather than from
                // the class element.
                PsiLocation<PsiFile> location = ReadAction.compute(() -> new PsiLocation<>(containingFile));
                ConfigurationContext configurationContext = ConfigurationContext.createEmptyContextForLocation(location);

                // getConfiguration runs as a non-blocking read action on the application executor
                // pool, and its result is handled back on the UI thread, where the run is
                // launched.
                ReadAction.nonBlocking(configurationContext::getConfiguration)
                        .finishOnUiThread(ModalityState.defaultModalityState(), createdSettings -> {
                            // No configuration could be produced for the file, so the flag is
                            // released and the fixed error text goes to onError.
                            if (createdSettings == null) {
                                LogUtil.error("Failed to create run configuration.");
                                isRunning.set(false);
                                onError.accept("\u975e\u6cd5\u7684GetErrorMessage\u5de5\u5177\u8c03\u7528, \u8bf7\u4f7f\u7528\u5176\u4ed6\u5de5\u5177");
                                return;
                            }
                            // 尝试切换窗口
                            UIUtils.setRunView(ReadAction.compute(psiClass::getContainingFile), false);

                            // The Disposable is registered under the project, so it is also
                            // released if the project closes before the run ends.
                            Disposable runDisposable = Disposer.newDisposable("TestRunDisposable:" + psiClass.getQualifiedName());
                            Disposer.register(project, runDisposable);
                            // Stored per class so stopListening can dispose it from the listener
                            // or from the error path below.
                            DISPOSABLES.put(psiClass, runDisposable);

                            // The listener is subscribed before the run is launched so that its
                            // start and termination events are not missed.
                            addListener(psiClass, createdSettings, onSuccess, onError, runDisposable);

                            // 执行配置
                            ProgramRunnerUtil.executeConfiguration(createdSettings, executor);
                            LogUtil.info("Test execution triggered successfully.");
                        })
                        .submit(AppExecutorUtil.getAppExecutorService());
            } catch (Exception e) {
                // Errors while preparing the context or scheduling: any registered Disposable is
                // released, the flag cleared, and the same fixed text as the null-configuration
                // case is sent to onError.
                LogUtil.error("Unexpected error in runTest: {}", psiClass.getName());
                LogUtil.error("Failed to start test", e);
                stopListening(psiClass);
                isRunning.set(false); // Reset flag on error
                onError.accept("\u975e\u6cd5\u7684GetErrorMessage\u5de5\u5177\u8c03\u7528, \u8bf7\u4f7f\u7528\u5176\u4ed6\u5de5\u5177");
            }
        });
    }

    /**
     * Subscribes the listener to the project's execution topic through a connection owned by
     * runDisposable, so disposing it ends the subscription.
     */
    private static void addListener(PsiClass psiClass, RunnerAndConfigurationSettings createdSettings,
                                    Consumer<List<TestMethodExecutionResult>> onSuccess,
                                    Consumer<String> onError, Disposable runDisposable) {
        Project project = psiClass.getProject();
        // 需要在原始项目中监听消息
        ExecutionListener listener = buildListener(psiClass, createdSettings, onSuccess, onError);
        // 使用 runDisposable 连接 MessageBus，以便自动清理
        project.getMessageBus().connect(runDisposable).subscribe(ExecutionManager.EXECUTION_TOPIC, listener);
    }

    /**
     * Builds a listener tied to one run: the termination and not-started callbacks compare the
     * event's settings with createdSettings by identity, so events from other runs in the project
     * are ignored.
     */
    private static ExecutionListener buildListener(PsiClass psiClass, RunnerAndConfigurationSettings createdSettings, Consumer<List<TestMethodExecutionResult>> onSuccess, Consumer<String> onError) {
        return new ExecutionListener() {
            /**
             * 清理资源和状态 (通用方法)
             */
            private void cleanup() {
                // Disposing first disconnects this listener; clearing the flag afterwards lets the
                // next runTest for this class proceed.
                stopListening(psiClass);
                AtomicBoolean isRunning = RUNNING_STATUS.get(psiClass);
                if (isRunning != null) {
                    isRunning.set(false);
                }
            }

            @Override
            public void processStarted(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler) {
                // Not filtered by createdSettings, so any process start in the project switches
                // the run view for this class's file.
                UIUtils.setRunView(ReadAction.compute(psiClass::getContainingFile), true);
                LogUtil.info("\u8fdb\u7a0b\u5df2\u542f\u52a8: " + env.getRunProfile().getName());
            }

            @Override
            public void processTerminated(@NotNull String executorId,
                                          @NotNull ExecutionEnvironment env,
                                          @NotNull ProcessHandler handler,
                                          int exitCode) {

                // Runs before the identity check, so it also fires when unrelated runs terminate.
                UIUtils.setRunView(ReadAction.compute(psiClass::getContainingFile), true);

                if (env.getRunnerAndConfigurationSettings() != createdSettings) {
                    return;
                }

                try {
                    LogUtil.info("RunJunit\u8fdb\u7a0b\u5df2\u7ed3\u675f\uff0c\u6d4b\u8bd5\u7c7b: " + psiClass.getName());
                    // The simple class name is passed on; results are then gathered from run tabs
                    // whose display name contains it.
                    String psiClassName = ReadAction.compute(((PsiQualifiedNamedElement) psiClass)::getName);

                    // Results are read from the run content after the process ends, whatever its
                    // exit code.
                    List<TestMethodExecutionResult> executionResults = TestExecutionUtil.getTestMethodsExecutionResults(psiClass.getProject(), psiClassName);
                    LogUtil.info("\u7528\u4f8b\u6267\u884c\u7ed3\u679c\u6536\u96c6\u5b8c\u6210\uff0csize= " + executionResults.size());
                    // A null onSuccess is skipped, but cleanup still runs.
                    if (onSuccess != null) {
                        onSuccess.accept(executionResults);
                    }
                } finally {
                    // finally guarantees cleanup even if collecting results or the callback
                    // throws.
                    cleanup();
                }
            }

            /**
             * 进程无法启动 (例如，项目中存在编译错误)
             * 只处理由本次 runTest 创建的运行配置触发的回调。
             */
            @Override
            public void processNotStarted(@NotNull String executorId, @NotNull ExecutionEnvironment env, Throwable cause) {
                // **识别问题**: 首先，将回调的 env 实例与当前方法创建的 createdSettings 进行比较。
                // **执行忽略**: 如果两者不匹配，说明这是其他工具或IDE另一部分启动的进程，直接忽略此回调。
                if (env.getRunnerAndConfigurationSettings() != createdSettings) {
                    return;
                }
                try {
                    // Every failure to start this configuration is reported as a compilation
                    // error, whatever the cause.
                    LogUtil.warn("The test case cannot be executed because other files in the project have compilation errors. testclass={}", psiClass.getName());
                    if (onError != null) {
                        onError.accept("The test case cannot be executed because other files in the project have compilation errors.");
                    }
                } finally {
                    // Cleanup comes first so the flag is cleared even if switching the view fails.
                    cleanup();
                    UIUtils.setRunView(ReadAction.compute(psiClass::getContainingFile), true);
                }
            }
        };
    }

    /**
     * 停止监听和资源释放。
     */
    private static void stopListening(PsiClass psiClass) {
        // 释放 Disposable 对象，这将自动断开所有基于此 Disposable 的消息总线连接
        Disposable disposable = DISPOSABLES.remove(psiClass);
        // A missing entry means the Disposable was already released or never registered, so
        // repeated calls do nothing.
        if (disposable != null) {
            Disposer.dispose(disposable);
        }
    }

    /**
     * Delegates straight to UIUtils.setRunView.
     */
    public static void setRunView(PsiFile psiFile, boolean view) {
        UIUtils.setRunView(psiFile, view);
    }
}
