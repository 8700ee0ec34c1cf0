/*
 * Measures how well one test class covers one source method. coverageAnalysis resolves the test
 * class from a file path and the target method from a "Class#method" signature. It then starts an
 * IDE coverage run of the test class and returns a future. That future is completed when the
 * coverage suite is gathered, when the project is disposed, or after a 30-second timeout. On
 * gathering, the listener counts the executable lines inside the target method's body, rounds the
 * covered share to a whole percent and lists each unexecuted line as a Statement. Every early
 * failure yields an empty CoverageAnalysisResult instead of an exception, except null inputs to
 * runTestMethodCoverage.
 */
package com.huawei.utcore.java.agent.tool;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.listener.CoverageListener;
import com.huawei.utcore.java.utils.UIUtils;
import com.intellij.coverage.CoverageDataManager;
import com.intellij.coverage.CoverageExecutor;
import com.intellij.coverage.CoverageSuite;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunManagerEx;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.runners.ExecutionUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.NonBlockingReadAction;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.rt.coverage.data.ClassData;
import com.intellij.rt.coverage.data.LineData;
import com.intellij.rt.coverage.data.ProjectData;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class CoverageAnalysisUtil {

    /**
     * 分析测试覆盖率指标
     *
     * @param coverageAnalysisArgs 入参
     * @param project              项目
     * @return 异步返回覆盖率分析结果
     */
    public CompletableFuture<CoverageAnalysisResult> coverageAnalysis(CoverageAnalysisArgs coverageAnalysisArgs, Project project) {
        // 获取测试类
        PsiClass psiTestClass = getTestClass(coverageAnalysisArgs, project);
        // The signature is expected as "<qualified class name>#<method name>", for example
        // "com.a.Foo#bar".
        String sourceClassMethod = coverageAnalysisArgs.getSourceMethodSignature(); // 获取被测方法签名
        // "com.a.Foo#bar" splits into two parts; "Foo", "Foo#bar#x" and "Foo#" (whose trailing
        // empty part is dropped) do not, so they take the empty-result branch below.
        String[] classAndMethod = sourceClassMethod.split("#");
        if (classAndMethod.length != 2) {
            LogUtil.error("className is error");
            return CompletableFuture.completedFuture(new CoverageAnalysisResult()); // 返回空结果
        }
        String className = classAndMethod[0];
        String methodName = classAndMethod[1];
        // Only project classes are searched, so a class from a library is not found and
        // psiSourceClass becomes null.
        PsiClass psiSourceClass = findPsiClassByQualifiedName(project, className);
        // The first method with a matching name wins, so overloads cannot be told apart; a null
        // class or an unknown name gives null here.
        PsiMethod psiMethod = findMethodByName(psiSourceClass,methodName);
        // A null test class or method reaches runTestMethodCoverage, which throws
        // IllegalArgumentException synchronously instead of returning a completed future.
        return runTestMethodCoverage(psiTestClass, psiMethod); // 运行测试类并获取被测方法的覆盖率结果

    }

    /**
     * Resolves the path in the arguments to a Java file and returns its first top-level class, or
     * null when the path is rejected, missing, not a Java file or holds no class.
     */
    public PsiClass getTestClass(CoverageAnalysisArgs coverageAnalysisArgs, Project project) {
        String pathStr = coverageAnalysisArgs.getPath();
        try {
            // Rejected paths (containing "~" or "..", or not parseable) throw IOException, which
            // the catch below turns into null.
            String searchDirPath = validateAndBuildSearchDir(pathStr, project.getBasePath());

            // Refreshing before lookup lets a test file just written to disk be found in the
            // virtual file system.
            VirtualFile searchDir = LocalFileSystem.getInstance().refreshAndFindFileByPath(searchDirPath);
            if (searchDir == null || !searchDir.exists()) {
                LogUtil.error("request path is error");
                return null;
            }

            PsiManager psiManager = PsiManager.getInstance(project);
            PsiFile psiFile = psiManager.findFile(searchDir);
            if (psiFile == null) {
                LogUtil.error("psiFile path is error");
                return null;
            }
            if (!(psiFile instanceof PsiJavaFile)) {
                return null;
            }
            PsiJavaFile psiJavaFile = (PsiJavaFile) psiFile;
            PsiClass[] classes = psiJavaFile.getClasses();
            if (classes.length <= 0) {
                return null;
            }
            // Only the first class in the file is used; further top-level classes are ignored.
            return classes[0]; // 获取PSI类
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * 针对 Test* 的单元测试方法执行，并执行覆盖率计算
     *
     * @param testClass    Test* 测试类
     * @param targetMethod Test* 针对的目标方法
     * @return 异步返回覆盖率计算结果
     */
    public CompletableFuture<CoverageAnalysisResult> runTestMethodCoverage(PsiClass testClass, PsiMethod targetMethod) {
        // These nulls come straight from the lookups in coverageAnalysis, which do not check them.
        if (testClass == null || targetMethod == null) {
            throw new IllegalArgumentException("testClass and targetMethod must not be null");
        }

        Project project = testClass.getProject();
        // The context owns the single future that every completion path below writes to;
        // CompletableFuture.complete ignores all calls after the first.
        SimpleWorkFlowContext context = new SimpleWorkFlowContext(project, testClass, targetMethod);

        // The listener computes the report for the target method and completes the context's
        // future once coverage data for the suite arrives.
        CoverageListener listener = createCoverageListener(context);

        // 项目销毁时以空结果结束等待
        Disposable onPtojectDispose = Disposer.newDisposable("CoverageTimeoutOnDispose");
        // Registering under the project means the child disposable, and the callback registered on
        // it next, run when the project is disposed.
        Disposer.register(project, onPtojectDispose); // 将超时控制器绑定到项目销毁生命周期
        // Completes with an empty result so callers waiting on the future are not left hanging
        // once the project goes away.
        Disposer.register(onPtojectDispose, () -> {
            if (!context.getReportFuture().isDone()) {
                LogUtil.warn("Project disposed before coverage completed, completing with empty result");
                context.complete(new CoverageAnalysisResult());
            }
        });

        // 启动覆盖率运行
        runCoverage(testClass, listener);

        // 添加超时控制
        return context.getReportFuture()
                .orTimeout(30, TimeUnit.SECONDS)
                .exceptionally(throwable -> {
                    // orTimeout completes the same future exceptionally after 30 seconds, so a
                    // late coverage report is ignored; timeouts and any other failure become an
                    // empty result, and the returned future always completes normally.
                    LogUtil.error("Coverage analysis failed or timed out", throwable);
                    return new CoverageAnalysisResult();
                });
    }

    /**
     * Starts a coverage run for a method, file or class; other elements and null are silently
     * ignored. The run itself is scheduled asynchronously, and results reach the caller only
     * through the listener.
     */
    public static void runCoverage(PsiElement psiElement, CoverageListener coverageListener) {
        // 1. 基础验证
        if (psiElement == null) {
            return;
        }

        if (!(psiElement instanceof PsiMethod) && !(psiElement instanceof PsiFile) && !(psiElement instanceof PsiClass)) {
            return;
        }

        // 2. 验证上下文
        ConfigurationContext context = ReadAction.compute(
                (ThrowableComputable<ConfigurationContext, RuntimeException>) () -> ReadAction.compute(() -> new ConfigurationContext(psiElement))
        );

        RunnerAndConfigurationSettings settings = ReadAction.compute(
                (ThrowableComputable<RunnerAndConfigurationSettings, RuntimeException>) () -> ReadAction.compute(() -> context.findExisting())
        );

        Project project = psiElement.getProject();

        // 3. 执行覆盖率分析
        try {
            // On the EDT the background read action is submitted directly; from other threads the
            // submission is first moved onto the EDT with invokeLater.
            if (ApplicationManager.getApplication().isDispatchThread()) {
                // 已经在EDT中，直接异步执行
                runCoverageInBackground(psiElement, coverageListener);
            } else {
                // 在后台线程中，切换到EDT
                ApplicationManager.getApplication().invokeLater(() -> {
                    runCoverageInBackground(psiElement, coverageListener);
                });
            }
        } catch (Exception e) {
            LogUtil.error("runCoverage_error", e);
        }
    }

    /**
     * Finds or creates a run configuration for the element in a non-blocking read action on the
     * application executor, then runs it on the UI thread with the coverage executor.
     */
    private static void runCoverageInBackground(
            PsiElement psiElement,
            CoverageListener coverageListener) {

        // 1. 首先在read action中获取configuration settings
        NonBlockingReadAction<RunnerAndConfigurationSettings> readAction = ReadAction.nonBlocking(
                () -> ReadAction.compute(
                        (ThrowableComputable<RunnerAndConfigurationSettings, RuntimeException>) () -> {
                            // Any exception while resolving the configuration is logged and turned
                            // into null, which the UI step below treats as "nothing to run".
                            try {
                                // ✅ 在read action 中创建 ConfigurationContext
                                ConfigurationContext context = ReadAction.compute(
                                        () -> new ConfigurationContext(psiElement)
                                );
                                RunnerAndConfigurationSettings settings = ReadAction.compute(
                                        () -> context.findExisting()
                                );
                                // An existing configuration for the element, such as a saved test
                                // configuration, is reused as is.
                                if (settings != null) {
                                    return settings;
                                }
                                LogUtil.info("No existing configuration found, creating new one");
                                // 创建新配置
                                PsiFile containingFile = ReadAction.compute(() -> psiElement.getContainingFile());
                                if (containingFile != null) {
                                    PsiLocation<PsiFile> fileLocation = new PsiLocation<>(containingFile);
                                    // ✅ 在 read action 中创建地点的 ConfigurationContext
                                    ConfigurationContext locationContext = ConfigurationContext.createEmptyContextForLocation(fileLocation);
                                    // When no existing configuration matches, one is derived from
                                    // the whole containing file and registered with the RunManager
                                    // so it can be selected and run.
                                    RunnerAndConfigurationSettings newSettings = ReadAction.compute(() -> locationContext.getConfiguration());
                                    if (newSettings != null) {
                                        RunManager runManager = context.getRunManager();
                                        // 将新配置添加到 RunManager
                                        runManager.addConfiguration(newSettings);
                                        settings = newSettings;
                                        LogUtil.info("New configuration created and added");
                                    }

                                    // Still null here if no configuration could be derived from
                                    // the file location.
                                    return settings;
                                } else {
                                    LogUtil.warn("Containing file is null");
                                    return null;
                                }
                            } catch (Exception e) {
                                LogUtil.error("Error in read action", e);
                                return null;
                            }
                        }
                )
        );

        // 2. read action 完成后在UI线程中处理结果
        readAction.finishOnUiThread(ModalityState.defaultModalityState(), (RunnerAndConfigurationSettings settings) -> {
            // 在EDT中验证project状态
            if (psiElement.getProject().isDisposed()) {
                // The project may be disposed between the background read and this UI callback, so
                // it is rechecked before running.
                LogUtil.warn("Project already disposed, cannot run coverage");
                return;
            }

            // Null covers both "no configuration found" and an exception during the read action.
            if (settings == null) {
                LogUtil.warn("No valid configuration settings found");
                return;
            }

            LogUtil.info("Executing coverage with configuration: " + settings.getName());

            // 3. 在EDT中执行配置
            executeConfiguration(psiElement, settings, coverageListener);

        }).submit(AppExecutorUtil.getAppExecutorService());
    }

    /**
     * Selects the configuration when the IDE setting allows it, registers the coverage listener,
     * then launches the run on the EDT with a CoverageExecutor.
     */
    private static void executeConfiguration(
            PsiElement psiElement,
            RunnerAndConfigurationSettings configuration,
            CoverageListener coverageListener) {

        Project project = psiElement.getProject();

        try {
            // 在read action中获取context和RunManager
            ConfigurationContext context = ReadAction.compute(
                    (ThrowableComputable<ConfigurationContext, RuntimeException>) () ->
                            ReadAction.compute(() -> new ConfigurationContext(psiElement))
            );

            RunManager runManager = context.getRunManager();
            // The check for setting the selected configuration from context exists only on
            // RunManagerEx, so other managers end the attempt without running.
            if (!(runManager instanceof RunManagerEx)) {
                LogUtil.warn("RunManager is not an instance of RunManagerEx");
                return;
            }

            // 设置选中的configuration
            if (((RunManagerEx) runManager).shouldSetRunConfigurationFromContext()) {
                // Selecting the configuration is optional; the run below uses the passed
                // configuration either way.
                runManager.setSelectedConfiguration(configuration);
            }

            // 获取coverage manager
            CoverageDataManager mgr = CoverageDataManager.getInstance(project);

            // 注册coverage listener
            if (coverageListener != null) {
                // The listener stays registered with the coverage manager until its own disposable
                // is disposed.
                Disposable disposable = coverageListener.getDisposable();
                mgr.addSuiteListener(coverageListener, disposable);
                LogUtil.info("Coverage suite listener registered");
            }

            // 获取coverage executor
            CoverageExecutor executor = new CoverageExecutor();

            // 获取默认 data context
            DataContext dataContext = context.getDefaultDataContext();

            // ✅ 在 EDT 中执行运行
            ApplicationManager.getApplication().invokeLater(() -> {
                try {
                    LogUtil.info("setCoverageView false");
                    // Both views are set to false through UIUtils right before the run starts.
                    UIUtils.setCoverageView(project, false);
                    UIUtils.setRunView(psiElement.getContainingFile(), false);
                    // 执行coverage
                    ExecutionUtil.doRunConfiguration(
                            configuration, executor, null, null, dataContext);

                    // This only means the run was launched; coverage results arrive later through
                    // coverageGathered.
                    LogUtil.info("Coverage execution started");

                } catch (Exception e) {
                    LogUtil.error("Error executing coverage", e);
                }
            });

        } catch (Exception e) {
            LogUtil.error("Error in executeConfiguration", e);
        }
    }

    /**
     * Builds the listener that turns a gathered coverage suite into a CoverageAnalysisResult for
     * the context's target method. Every exit path, including errors, completes the context's
     * future so the caller's wait always ends.
     */
    private CoverageListener createCoverageListener(SimpleWorkFlowContext context) {
        return new CoverageListener() {
            @Override
            public void beforeSuiteChosen() {
                LogUtil.debug("Before suite chosen");
            }

            @Override
            public void afterSuiteChosen() {
                LogUtil.debug("After suite chosen");
            }

            @Override
            public void coverageGathered(@NotNull CoverageSuite suite) {
                // The parent implementation runs first, before the report is computed.
                super.coverageGathered(suite);
                LogUtil.info("Coverage gathered for suite: " + suite.getPresentableName());

                try {
                    Project project = context.getProject();
                    // Reading PSI (qualified names, method bodies, file text) requires read
                    // access, and this callback may run outside a read action.
                    ReadAction.run(() -> {
                        try {
                            CoverageDataManager manager = CoverageDataManager.getInstance(project);
                            ProjectData projectData = suite.getCoverageData(manager);
                            if (projectData == null) {
                                LogUtil.warn("No project data available");
                                context.complete(new CoverageAnalysisResult());
                                return;
                            }
                            // 获取目标类的覆盖率数据
                            String qualifiedName = context.getTargetClass().getQualifiedName();
                            // A null qualified name, for example for an anonymous or local class,
                            // cannot be looked up in the coverage data.
                            if (qualifiedName == null) {
                                LogUtil.warn("Target class qualified name is null");
                                context.complete(new CoverageAnalysisResult());
                                return;
                            }
                            // Coverage data is looked up by the class that declares the target
                            // method, not by the test class that was run.
                            ClassData classData = projectData.getClassData(qualifiedName);
                            if (classData == null) {
                                LogUtil.warn("No class data for: " + qualifiedName);
                                context.complete(new CoverageAnalysisResult());
                                return;
                            }

                            int totalLines = 0;
                            int coveredLines = 0;
                            List<Statement> notCoveredStatement = new ArrayList<>();

                            // 分析方法的行覆盖率
                            int[] methodLines = getMethodLineRange(context.getTargetMethod());

                            // A method without a body, or one whose first or last body element has
                            // no positive line number, gives no range and an empty result.
                            if (methodLines == null || methodLines.length != 2) {
                                context.complete(new CoverageAnalysisResult());
                                return;
                            }
                            int startLine = methodLines[0];
                            int endLine = methodLines[1];
                            // Both ends are inclusive line numbers counted from one, computed by
                            // getLineNumber from the method's body elements.
                            for (int line = startLine; line <= endLine; line++) {
                                // Guards the index into the per-line coverage array; lines beyond
                                // it are skipped, not counted as uncovered.
                                if (line < classData.getLines().length) {
                                    LineData lineData = classData.getLineData(line);
                                    if (lineData != null) {
                                        totalLines++;
                                        // Lines with no LineData (blank lines, comments, braces)
                                        // are neither counted nor reported; lines with data but
                                        // zero hits are reported as uncovered.
                                        if (lineData.getHits() > 0) {
                                            coveredLines++;
                                        } else {
                                            // 未覆盖的行
                                            Statement notcoveredLine = createUncoveredStatement(
                                                    line, context.getTargetMethod(), classData);
                                            notCoveredStatement.add(notcoveredLine);
                                        }
                                    }
                                }
                            }
                            // 生成覆盖率报告
                            CoverageAnalysisResult report = new CoverageAnalysisResult();
                            // With no executable lines in range, coverage is 0 and the line counts
                            // stay at their default of 0.
                            if (totalLines > 0) {
                                // For example, 7 covered of 9 total gives 77.77…, which HALF_UP
                                // rounding to scale 0 turns into 78; 1 of 2 gives 50.
                                double coverage = (double) coveredLines / totalLines * 100;
                                // 百分比取整
                                BigDecimal bd = BigDecimal.valueOf(coverage);
                                BigDecimal intCoverage = bd.setScale(0, RoundingMode.HALF_UP);
                                report.setCoveredLineNum(coveredLines);
                                report.setTotalLineNum(totalLines);
                                report.setLineCoverage(intCoverage);
                            } else {
                                report.setLineCoverage(BigDecimal.ZERO);
                            }
                            // The list is set even when empty, so callers get an empty list rather
                            // than null once a report was computed.
                            report.setUncoveredStatements(notCoveredStatement);

                            context.complete(report);

                        } catch (Exception e) {
                            LogUtil.error("Error processing coverage data", e);
                            // Any failure while reading the coverage data, including a target
                            // method with no containing class (which makes getTargetClass throw),
                            // still completes with an empty result.
                            context.complete(new CoverageAnalysisResult());
                        }
                    });
                } catch (Exception e) {
                    LogUtil.error("Error in coverageGathered", e);
                    context.complete(new CoverageAnalysisResult());
                }
            }
        };
    }

    /**
     * Turns the requested path into an absolute path under the project root. With root "/p": ""
     * gives "/p", "." gives "/p", "./src/T.java" and "src/T.java" give "/p/src/T.java", and an
     * absolute path is returned as is.
     */
    private String validateAndBuildSearchDir(String pathStr, String projectRoot) throws IOException {
        // 1. 路径长度和空值检查
        if (StringUtils.isEmpty(pathStr)) {
            // An empty path resolves to the project root itself, which is a directory rather than
            // a Java file.
            return projectRoot;
        }

        // 2. 非法字符和路径遍历检查
        if (pathStr.contains("~") || pathStr.contains("..")) {
            // Any "~" or ".." anywhere in the string is rejected, including inside file names such
            // as "a..b".
            throw new IOException("Path traversal not allowed");
        }
        // 3. 绝对路径直接返回
        try {
            // Absolute paths are returned without the "~" and ".." checks being extended to them
            // in any other way and without being tied to the project root.
            if (Paths.get(pathStr).isAbsolute()) {
                return pathStr;
            }
        } catch (Exception e) {
            throw new IOException("Path: " + pathStr + "is Illegal");
        }
        // 处理相对路径
        if (pathStr.startsWith("./") && Objects.nonNull(projectRoot)) {
            // Removes the leading "./" before joining, so the result has no "/./" segment.
            pathStr = projectRoot + "/" + pathStr.substring(2);
        } else if (pathStr.equals(".") && Objects.nonNull(projectRoot)) {
            pathStr = projectRoot;
        } else {
            // 普通相对路径，拼接到项目根目录
            if (Objects.nonNull(projectRoot)) {
                // With a null project root, a relative path is returned unchanged.
                pathStr = projectRoot + "/" + pathStr;
            }
        }
        return pathStr;
    }

    /**
     * 获取方法的行号范围
     */
    private int[] getMethodLineRange(PsiMethod method) {
        // Returns {first body line, last body line}, both counted from one, or null when there is
        // no body, an empty body, or no positive line for either end.
        if (method.getBody() == null) return null;

        int startLine = -1;
        int endLine = -1;

        // 使用PSI的位置信息
        PsiElement firstElement = method.getBody().getFirstBodyElement();
        PsiElement lastElement = method.getBody().getLastBodyElement();

        if (firstElement != null) {
            startLine = getLineNumber(method.getContainingFile(), firstElement);
        }
        if (lastElement != null) {
            endLine = getLineNumber(method.getContainingFile(), lastElement);
        }

        // startLine and endLine stay -1 when the body has no first or last element, so an empty
        // body yields null.
        if (startLine > 0 && endLine > 0) {
            return new int[]{startLine, endLine};
        }

        return null;
    }

    /**
     * 获取PSI元素的行号
     */
    private int getLineNumber(PsiFile file, PsiElement element) {
        if (file == null || element == null) return -1;

        // getTextOffset is where the element's own text starts, which may differ from the start of
        // its full range.
        int offset = element.getTextOffset();
        return file.getText().substring(0, offset).split("\n").length;
    }

    /**
     * 创建未覆盖语句对象
     */
    private Statement createUncoveredStatement(int lineNumber, PsiMethod method, ClassData classData) {
        // Describes one unexecuted line; type and reason are fixed strings, and only the line
        // number and source text vary.
        Statement stmt = new Statement();
        stmt.setLineNumber(lineNumber);

        // 获取行的源代码
        String sourceCode = getSourceCodeAtLine(method.getContainingFile(), lineNumber);
        stmt.setSourceCode(sourceCode);

        // 简化处理
        stmt.setType("line");
        stmt.setReason("line not tested");

        return stmt;
    }

    /**
     * 获取指定行的源代码
     */
    private String getSourceCodeAtLine(PsiFile file, int lineNumber) {
        if (file == null || lineNumber <= 0) return "";

        // Splits the whole file text on every call, once per uncovered line.
        String[] lines = file.getText().split("\n");
        if (lineNumber <= lines.length) {
            // lineNumber counts from one, hence the -1; the trimmed text has no indentation.
            return lines[lineNumber - 1].trim();
        }

        return "";
    }

    /**
     * 覆盖率分析的简单上下文，保存分析对象和结果
     */
    private static class SimpleWorkFlowContext {
        /**
         * Holds the coverage run's inputs and the one future that the listener, the dispose
         * callback and the timeout race to complete.
         */
        private final com.intellij.openapi.project.Project project;
        private final com.intellij.psi.PsiClass testClass;
        private final com.intellij.psi.PsiMethod targetMethod;
        /**
         * Created once per analysis; the first complete call fixes the result and later calls are
         * ignored.
         */
        private final CompletableFuture<CoverageAnalysisResult> future = new CompletableFuture<>();

        public SimpleWorkFlowContext(com.intellij.openapi.project.Project project, com.intellij.psi.PsiClass testClass, com.intellij.psi.PsiMethod targetMethod) {
            this.project = project;
            this.testClass = testClass;
            this.targetMethod = targetMethod;
        }

        public com.intellij.openapi.project.Project getProject() {
            return project;
        }

        /**
         * Derived from the target method, not from the test class; requireNonNull throws
         * NullPointerException if the method has no containing class.
         */
        public com.intellij.psi.PsiClass getTargetClass() {
            return Objects.requireNonNull(targetMethod.getContainingClass());
        }

        public com.intellij.psi.PsiMethod getTargetMethod() {
            return targetMethod;
        }

        /**
         * Returns quietly if the future was already completed by another path, such as the
         * timeout.
         */
        public void complete(CoverageAnalysisResult report) {
            future.complete(report);
        }

        public CompletableFuture<CoverageAnalysisResult> getReportFuture() {
            return future;
        }
    }

    /**
     * Request arguments deserialized by Jackson: "path" locates the test file, and
     * "source_method_signature" names the method under test as "Class#method".
     */
    public static class CoverageAnalysisArgs {
        @JsonProperty("path")
        String path;
        @JsonProperty("source_method_signature")
        String sourceMethodSignature;

        public CoverageAnalysisArgs(String path, String sourceMethodSignature) {
            this.path = path;
            this.sourceMethodSignature = sourceMethodSignature;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getSourceMethodSignature() {
            return sourceMethodSignature;
        }

        public void setSourceMethodSignature(String sourceMethodSignature) {
            this.sourceMethodSignature = sourceMethodSignature;
        }
    }

    /**
     * 覆盖率分析接口指标
     */
    @XmlRootElement(name = "coverage_analysis_result")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CoverageAnalysisResult {
        /**
         * Left at 0 in empty results and when the method has no executable lines.
         */
        private int coveredLineNum; // 已覆盖的行数
        private int totalLineNum; // 总行数
        @XmlElement(name = "line_coverage")
        private BigDecimal lineCoverage; // 语句覆盖率指标
        /**
         * Null in empty results; once a report is computed it holds one entry per line with zero
         * hits, in ascending line order.
         */
        @XmlElementWrapper(name = "uncovered_statements")
        @XmlElement(name = "statement")
        private List<Statement> uncoveredStatements; // 未覆盖的语句

        public int getCoveredLineNum() {
            return coveredLineNum;
        }

        public void setCoveredLineNum(int coverredLineNum) {
            this.coveredLineNum = coverredLineNum;
        }

        public int getTotalLineNum() {
            return totalLineNum;
        }

        public void setTotalLineNum(int totalLineNum) {
            this.totalLineNum = totalLineNum;
        }

        public BigDecimal getLineCoverage() {
            return lineCoverage;
        }

        public void setLineCoverage(BigDecimal lineCoverage) {
            this.lineCoverage = lineCoverage;
        }

        public List<Statement> getUncoveredStatements() {
            return uncoveredStatements;
        }

        public void setUncoveredStatements(List<Statement> uncoveredStatements) {
            this.uncoveredStatements = uncoveredStatements;
        }
    }

    /**
     * 未执行覆盖的语句
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Statement {
        /**
         * Same one-based line number used for the coverage lookup.
         */
        @XmlElement(name = "line_number")
        private int lineNumber; // 未覆盖的代码行号
        @XmlElement(name = "source_code")
        private String sourceCode; // 具体的未覆盖代码
        @XmlElement(name = "type")
        private String type; // 代码类型
        @XmlElement(name = "reason")
        private String reason; // 未覆盖原因

        public int getLineNumber() {
            return lineNumber;
        }

        public void setLineNumber(int lineNumber) {
            this.lineNumber = lineNumber;
        }

        public String getSourceCode() {
            return sourceCode;
        }

        public void setSourceCode(String sourceCode) {
            this.sourceCode = sourceCode;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }
    }

    /**
     * 根据类名获取PsiClass对象
     *
     * @param project       当前项目
     * @param qualifiedName 完全限定的类名
     * @return 返回对应的PsiClass对象，未找到则返回null
     */
    public PsiClass findPsiClassByQualifiedName(Project project, String qualifiedName) {
        // 获取JavaPsiFacade实例
        JavaPsiFacade psiFacade = JavaPsiFacade.getInstance(project);
        // 设置搜索范围，这里使用项目范围
        GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
        // 通过限定名查找类
        return psiFacade.findClass(qualifiedName, scope);
    }


    /**
     * 根据方法名查找PsiMethod对象
     *
     * @param psiClass   PsiClass对象
     * @param methodName 方法名
     * @return 符合条件的PsiMethod对象，可能不存在则返回null
     */
    public PsiMethod findMethodByName(PsiClass psiClass, String methodName) {
        if (psiClass == null) {
            return null;
        }

        // 获取类中所有的方法
        PsiMethod[] methods = psiClass.getMethods();

        // 遍历方法数组，寻找名称匹配的第一个方法
        for (PsiMethod method : methods) {
            // methodName must be non-null here, or equals throws NullPointerException.
            if (methodName.equals(method.getName())) {
                return method;
            }
        }
        return null;
    }
}
