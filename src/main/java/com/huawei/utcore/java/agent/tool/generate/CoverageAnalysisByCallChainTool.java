/*
 * Runs a test class under IntelliJ coverage and turns the gathered line data into a line-coverage
 * result for one target method or, when that method is public, for every method in its call chain.
 * The caller gets a CompletableFuture held by a per-run context. The listener created for that run
 * completes the future with the computed result. Missing data, exceptions, project disposal and
 * the time budget (30 seconds plus 5 per test method) each lead to an empty result instead.
 * Per-method counts come from mapping the first and last body elements to 1-based source lines and
 * checking each line's hit count in the target class's ClassData.
 */
package com.huawei.utcore.java.agent.tool.generate;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.tool.CoverageAnalysisUtil;
import com.huawei.utcore.java.agent.util.ReportUtil;
import com.huawei.utcore.java.agent.util.Workflow;
import com.huawei.utcore.java.listener.CoverageListener;
import com.huawei.utcore.java.utils.MethodCallChainAnalyzerUtil;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.huawei.utcore.java.utils.UIUtils;
import com.intellij.coverage.CoverageDataManager;
import com.intellij.coverage.CoverageSuite;
import com.intellij.coverage.CoverageSuiteListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.rt.coverage.data.ClassData;
import com.intellij.rt.coverage.data.LineData;
import com.intellij.rt.coverage.data.ProjectData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Executes tests and analyzes code coverage for specific methods in Java projects.
 */
public class CoverageAnalysisByCallChainTool {
    // Default initialization timeout: 30 seconds
    private static final long INIT_SEC = 30L;
    /**
     * Extra seconds added to the timeout for each method of the test class that
     * PsiMethodUtil.isTest accepts; a class with 4 such methods gets 30 + 4 * 5 = 50 seconds.
     */
    private static final long SEC_PER_TEST = 5L;

    /**
     * Starts the coverage run and returns at once. The returned future ends with the computed
     * result, or with an empty CoverageAnalysisResult after project disposal, a timeout or any
     * exceptional completion, so callers never see it fail.
     */
    public CompletableFuture<CoverageAnalysisUtil.CoverageAnalysisResult> runTestMethodCoverage(PsiClass testClass, PsiMethod targetMethod) {
        if (testClass == null || targetMethod == null) {
            throw new IllegalArgumentException("testClass and targetMethod must not be null");
        }
        // 当项目销毁时auto完成future
        Project project = ReadAction.compute(testClass::getProject);
        // The context owns the one future shared by the listener, the dispose hook and the timeout
        // chain below; whichever completes it first decides the value, since complete on an
        // already finished CompletableFuture has no effect.
        final CallChainWorkFlowContext context = new CallChainWorkFlowContext(project, testClass, targetMethod);
        final CoverageListener listener = createCoverageListener(context);
        // A child disposable registered under the project, so its callback runs when the project
        // is disposed and finishes a still-pending future with an empty result instead of leaving
        // the caller waiting for the timeout.
        Disposable onProjectDispose = Disposer.newDisposable("CoverageTimeoutOnDispose");
        Disposer.register(project, onProjectDispose);
        Disposer.register(onProjectDispose, () -> {
            // The isDone check only keeps the warning from being logged when a result was already
            // delivered; completing again would be ignored anyway.
            if (!context.getReportFuture().isDone()) {
                LogUtil.warn("Project disposed before coverage completed, completing with empty result");
                context.complete(new CoverageAnalysisUtil.CoverageAnalysisResult());
            }
        });
        // 运行测试并监听覆盖率数据
        CoverageAnalysisUtil.runCoverage(testClass, listener);
        // 动态计算超时时间：时间 = 初始化时间(30s) + 测试方法数量 * 5秒
        long testTime = 0L;
        // A class without methods, or without test methods, leaves testTime at 0 and gets only the
        // 30-second base.
        PsiMethod[] psiMethods = ReadAction.compute(testClass::getMethods);
        if (psiMethods.length > 0) {
            long testMethodNum = Arrays.stream(psiMethods)
                    .filter(PsiMethodUtil::isTest)
                    .count();
            testTime = testMethodNum * SEC_PER_TEST;
        }
        // Example: 6 test methods give 30 + 6 * 5 = 60 seconds.
        long timeout = INIT_SEC + testTime;
        // orTimeout acts on the context's own future, so once the budget passes it is completed
        // with a TimeoutException and a late listener result is discarded; exceptionally then logs
        // that failure, or any other, and maps it to an empty result.
        return context.getReportFuture()
                .orTimeout(timeout, TimeUnit.SECONDS)
                .exceptionally(throwable -> {
                    LogUtil.error("Coverage analysis failed or timed out", throwable);
                    return new CoverageAnalysisUtil.CoverageAnalysisResult();
                });
    }

    /**
     * Same flow as runTestMethodCoverage, but sessionId must also be non-null and the listener
     * passes the target class data with that id to Workflow.dottingByCoverageResult.
     */
    public CompletableFuture<CoverageAnalysisUtil.CoverageAnalysisResult> runTestMethodCoverageV2(PsiClass testClass, PsiMethod targetMethod, String sessionId) {
        LogUtil.info("runTestMethodCoverageV2 start, , sessionId=" + (sessionId != null ? sessionId : "null"));
        // 1. 参数校验：targetMethod必须是testClass的非private方法（简化校验，仅判空）
        if (testClass == null || targetMethod == null || sessionId == null) {
            LogUtil.warn("testClass, targetMethod or sessionId is null, skip coverage analysis");
            throw new IllegalArgumentException("testClass and targetMethod must not be null");
        }
        // 2. 初始化上下文与监听器（project自动关联测试类所在项目）
        Project project = ReadAction.compute(testClass::getProject);
        final CallChainWorkFlowContext context = new CallChainWorkFlowContext(project, testClass, targetMethod);
        final CoverageListener listener = createCoverageListenerV2(context, sessionId);
        // 3. 项目销毁时自动完成future（防止超时后未释放）
        Disposable onProjectDispose = Disposer.newDisposable("CoverageTimeoutOnDispose");
        Disposer.register(project, onProjectDispose);
        Disposer.register(onProjectDispose, () -> {
            if (!context.getReportFuture().isDone()) {
                LogUtil.warn("Project disposed before coverage completed, completing with empty result");
                context.complete(new CoverageAnalysisUtil.CoverageAnalysisResult());
            }
        });
        // 4. 运行测试并等待覆盖率数据
        LogUtil.info("Coverage analysis started");
        CoverageAnalysisUtil.runCoverage(testClass, listener);
        // 5. 动态计算超时时间
        long testTime = 0L;
        PsiMethod[] psiMethods = ReadAction.compute(testClass::getMethods);
        if (psiMethods.length > 0) {
            long testMethodNum = Arrays.stream(psiMethods)
                    .filter(PsiMethodUtil::isTest)
                    .count();
            testTime = testMethodNum * SEC_PER_TEST;
        }
        long timeout = INIT_SEC + testTime;

        // 6. 超时处理与成功返回上下文结果
        return context.getReportFuture()
                .orTimeout(timeout, TimeUnit.SECONDS)
                .exceptionally(throwable -> {
                    LogUtil.error("Coverage analysis failed or timed out", throwable);
                    return new CoverageAnalysisUtil.CoverageAnalysisResult();
                });
    }

    /**
     * Builds the listener for one run. Its coverageGathered handles only the first suite delivered
     * and completes the context; each later call only resets the report configuration.
     */
    private CoverageListener createCoverageListener(CallChainWorkFlowContext context) {
        return new CoverageListener() {
            // Stays null until the first coverageGathered call stores the context's project here;
            // later calls reuse it for resetConfig.
            Project project;

            // Set before the data is read, so any suite delivered after the first is never
            // analysed.
            boolean isFinished = false;

            @Override
            public void coverageGathered(@NotNull CoverageSuite suite) {
                super.coverageGathered(suite);
                if (isFinished) {
                    // 重置配置
                    ReportUtil.resetConfig(project, context.testClass.getContainingFile());
                    return;
                }
                isFinished = true;

                LogUtil.info("Coverage gathered for suite: " + suite.getPresentableName());
                project = context.getProject();

                try {
                    // Reading PSI (qualified names, method bodies, file text) needs a read action,
                    // so the whole analysis, including handleCoverageResult, runs inside this one.
                    ReadAction.run(() -> {
                        try {
                            CoverageDataManager manager = CoverageDataManager.getInstance(project);
                            ProjectData projectData = suite.getCoverageData(manager);
                            // A null ProjectData, a target class without a qualified name (such as
                            // an anonymous or local class) and a class absent from the coverage
                            // data all end the same way: an empty result and a configuration
                            // reset.
                            if (projectData == null) {
                                LogUtil.warn("No project data available");
                                context.complete(new CoverageAnalysisUtil.CoverageAnalysisResult());
                                // 重置配置
                                ReportUtil.resetConfig(project, context.testClass.getContainingFile());
                                return;
                            }
                            // getTargetClass uses the target method's containing class, not the
                            // test class, and throws NullPointerException when there is none; the
                            // catch below turns that into an empty result.
                            String qualifiedName = context.getTargetClass().getQualifiedName();
                            if (qualifiedName == null) {
                                LogUtil.warn("Target class qualified name is null");
                                context.complete(new CoverageAnalysisUtil.CoverageAnalysisResult());
                                // 重置配置
                                ReportUtil.resetConfig(project, context.testClass.getContainingFile());
                                return;
                            }

                            ClassData classData = projectData.getClassData(qualifiedName);
                            if (classData == null) {
                                LogUtil.warn("No class data for: {}", qualifiedName);
                                context.complete(new CoverageAnalysisUtil.CoverageAnalysisResult());
                                // 重置配置
                                ReportUtil.resetConfig(project, context.testClass.getContainingFile());
                                return;
                            }
                            // 处理覆盖情况并完成报表
                            handleCoverageResult(context, classData);
                        } catch (Exception e) {
                            // Any exception thrown inside the read action, including from
                            // handleCoverageResult, completes the future with an empty result; if
                            // handleCoverageResult had already completed it, that empty result is
                            // ignored.
                            LogUtil.error("Error processing coverage data", e);
                            // 重置配置
                            ReportUtil.resetConfig(project, context.testClass.getContainingFile());
                            context.complete(new CoverageAnalysisUtil.CoverageAnalysisResult());
                        }
                    });
                } catch (Exception e) {
                    // Handles exceptions raised by ReadAction.run itself rather than by the
                    // analysis inside it; resetConfig after this block runs on every path of the
                    // first call.
                    LogUtil.error("Error in coverageGathered", e);
                    context.complete(new CoverageAnalysisUtil.CoverageAnalysisResult());
                }
                // 重置配置
                ReportUtil.resetConfig(project, context.testClass.getContainingFile());
            }

            @Override
            public void beforeSuiteChosen() {
                LogUtil.debug("Before suite chosen");
            }

            @Override
            public void afterSuiteChosen() {
                LogUtil.debug("After suite chosen");
            }
        };
    }

    /**
     * Same as createCoverageListener except that, once handleCoverageResult returns, the suite's
     * class data is also passed to Workflow.dottingByCoverageResult with the session id.
     */
    private CoverageListener createCoverageListenerV2(CallChainWorkFlowContext context, String sessionId) {
        return new CoverageListener() {
            Project project;

            boolean isFinished = false;

            @Override
            public void coverageGathered(@NotNull CoverageSuite suite) {
                super.coverageGathered(suite);
                if (isFinished) {
                    // 重置配置
                    ReportUtil.resetConfig(project, context.testClass.getContainingFile());
                    return;
                }
                isFinished = true;

                LogUtil.info("Coverage gathered for suite: " + suite.getPresentableName());
                project = context.getProject();

                try {
                    ReadAction.run(() -> {
                        try {
                            CoverageDataManager manager = CoverageDataManager.getInstance(project);
                            ProjectData projectData = suite.getCoverageData(manager);
                            if (projectData == null) {
                                LogUtil.warn("No project data available");
                                context.complete(new CoverageAnalysisUtil.CoverageAnalysisResult());
                                // 重置配置
                                ReportUtil.resetConfig(project, context.testClass.getContainingFile());
                                return;
                            }
                            String qualifiedName = context.getTargetClass().getQualifiedName();
                            if (qualifiedName == null) {
                                LogUtil.warn("Target class qualified name is null");
                                context.complete(new CoverageAnalysisUtil.CoverageAnalysisResult());
                                // 重置配置
                                ReportUtil.resetConfig(project, context.testClass.getContainingFile());
                                return;
                            }

                            ClassData classData = projectData.getClassData(qualifiedName);
                            if (classData == null) {
                                LogUtil.warn("No class data for: {}", qualifiedName);
                                context.complete(new CoverageAnalysisUtil.CoverageAnalysisResult());
                                // 重置配置
                                ReportUtil.resetConfig(project, context.testClass.getContainingFile());
                                return;
                            }
                            // 处理覆盖情况并完成报表
                            handleCoverageResult(context, classData);
                            // The future is already completed by handleCoverageResult at this
                            // point, so an exception here is only logged by the catch below and
                            // cannot change the result the caller receives.
                            Workflow.dottingByCoverageResult(sessionId, classData);
                        } catch (Exception e) {
                            LogUtil.error("Error processing coverage data", e);
                            // 重置配置
                            ReportUtil.resetConfig(project, context.testClass.getContainingFile());
                            context.complete(new CoverageAnalysisUtil.CoverageAnalysisResult());
                        }
                    });
                } catch (Exception e) {
                    LogUtil.error("Error in coverageGathered", e);
                    context.complete(new CoverageAnalysisUtil.CoverageAnalysisResult());
                }
                // 重置配置
                ReportUtil.resetConfig(project, context.testClass.getContainingFile());
            }

            @Override
            public void beforeSuiteChosen() {
                LogUtil.debug("Before suite chosen");
            }

            @Override
            public void afterSuiteChosen() {
                LogUtil.debug("After suite chosen");
            }
        };
    }

    /**
     * A CoverageSuiteListener overload taking only the context. It does not call super, takes the
     * project from the suite rather than the context, and calls UIUtils.setRunView and
     * setCoverageView with false before reading data. Otherwise it follows the same single-shot
     * handling as createCoverageListener.
     */
    private CoverageSuiteListener createCoverageListenerV2(CallChainWorkFlowContext context) {
        return new CoverageSuiteListener() {
            Project project;
            boolean isFinished = false;

            @Override
            public void coverageGathered(@NotNull CoverageSuite suite) {
                if (isFinished) {
                    // 重置配置
                    ReportUtil.resetConfig(project, context.testClass.getContainingFile());
                    return;
                }
                isFinished = true;

                LogUtil.info("Coverage gathered for suite: " + suite.getPresentableName());
                project = suite.getProject();
                // These calls run before the read action and outside its try block.
                UIUtils.setRunView(context.testClass.getContainingFile(), false);
                UIUtils.setCoverageView(project, false);

                try {
                    ReadAction.run(() -> {
                        try {
                            CoverageDataManager manager = CoverageDataManager.getInstance(project);
                            ProjectData projectData = suite.getCoverageData(manager);
                            if (projectData == null) {
                                LogUtil.warn("No project data available");
                                context.complete(new CoverageAnalysisUtil.CoverageAnalysisResult());
                                // 重置配置
                                ReportUtil.resetConfig(project, context.testClass.getContainingFile());
                                return;
                            }
                            String qualifiedName = context.getTargetClass().getQualifiedName();
                            if (qualifiedName == null) {
                                LogUtil.warn("Target class qualified name is null");
                                context.complete(new CoverageAnalysisUtil.CoverageAnalysisResult());
                                // 重置配置
                                ReportUtil.resetConfig(project, context.testClass.getContainingFile());
                                return;
                            }

                            ClassData classData = projectData.getClassData(qualifiedName);
                            if (classData == null) {
                                LogUtil.warn("No class data for: {}", qualifiedName);
                                context.complete(new CoverageAnalysisUtil.CoverageAnalysisResult());
                                // 重置配置
                                ReportUtil.resetConfig(project, context.testClass.getContainingFile());
                                return;
                            }
                            // 处理覆盖情况并完成报表
                            handleCoverageResult(context, classData);
                        } catch (Exception e) {
                            LogUtil.error("Error processing coverage data", e);
                            // 重置配置
                            ReportUtil.resetConfig(project, context.testClass.getContainingFile());
                            context.complete(new CoverageAnalysisUtil.CoverageAnalysisResult());
                        }
                    });
                } catch (Exception e) {
                    LogUtil.error("Error in coverageGathered", e);
                    // 重置配置
                    ReportUtil.resetConfig(project, context.testClass.getContainingFile());
                    context.complete(new CoverageAnalysisUtil.CoverageAnalysisResult());
                }
                // 重置配置
                ReportUtil.resetConfig(project, context.testClass.getContainingFile());
            }

            @Override
            public void beforeSuiteChosen() {
                LogUtil.debug("Before suite chosen");
            }

            // Left empty here, whereas the other listeners log this event.
            @Override
            public void afterSuiteChosen() {

            }
        };
    }

    /**
     * Completes the context's future with aggregated line coverage. For a public target method the
     * counts are summed over the list returned by
     * MethodCallChainAnalyzerUtil.analyzeExactCallChain. For any other method only its own lines
     * count. Every method, including those in a chain, is looked up in the single ClassData of the
     * original target class.
     */
    private void handleCoverageResult(CallChainWorkFlowContext context, ClassData classData) {
        List<PsiMethod> psiMethodList = new LinkedList<>();
        final CoverageAnalysisUtil.CoverageAnalysisResult result = new CoverageAnalysisUtil.CoverageAnalysisResult();
        if (context.getTargetMethod().hasModifierProperty(PsiModifier.PUBLIC)) {
            psiMethodList = new MethodCallChainAnalyzerUtil().analyzeExactCallChain(context.getTargetMethod());
            // AtomicInteger holders let the forEach lambda add to the totals, since a lambda may
            // only capture effectively final locals.
            AtomicInteger allCoveredLines = new AtomicInteger();
            AtomicInteger allTotalLines = new AtomicInteger();
            List<CoverageAnalysisUtil.Statement> statementList = new LinkedList<>();
            psiMethodList.forEach(psiMethod -> {
                // computeCoverageInfo reads the method from the context, so the context's target
                // method is overwritten for each entry; after the loop it holds the last method of
                // the chain, not the one passed in.
                context.setTargetMethod(psiMethod);
                LineCoverageInfo lineCoverageInfo = computeCoverageInfo(context, classData);
                // Null only when a method has no body or its line range could not be resolved;
                // such a method adds nothing to either total.
                if (lineCoverageInfo == null) {
                    // 正常流程不会进入该逻辑
                    return;
                }
                allCoveredLines.addAndGet(lineCoverageInfo.getCoveredLines());
                allTotalLines.addAndGet(lineCoverageInfo.getTotalLines());
                statementList.addAll(lineCoverageInfo.getUncoveredStatements());
            });

            // Example: chain methods with 3 of 4 and 5 of 8 lines covered sum to 8 of 12, giving
            // 66.67 percent, rounded HALF_UP to 67. With no counted lines the division is 0.0 / 0
            // = NaN, which is replaced by 0 before BigDecimal.valueOf, since that call rejects NaN
            // with NumberFormatException.
            double lineCoveragePercent = (double) allCoveredLines.get() / allTotalLines.get() * 100;
            if (allTotalLines.get() == 0) {
                lineCoveragePercent = 0;
            }
            BigDecimal lineCoverage = BigDecimal.valueOf(lineCoveragePercent).setScale(0, RoundingMode.HALF_UP);

            result.setCoveredLineNum(allCoveredLines.get());
            result.setTotalLineNum(allTotalLines.get());
            result.setLineCoverage(lineCoverage);
            result.setUncoveredStatements(statementList);
            context.complete(result);
        } else {
            // A non-public method is measured on its own; a null info (no body or unresolved
            // range) completes with an empty result.
            LineCoverageInfo lineCoverageInfo = computeCoverageInfo(context, classData);
            if (lineCoverageInfo != null) {
                // Same rounding as the chain branch: 1 of 3 lines gives 33.33, stored as 33; zero
                // total lines again yields NaN, reset to 0.
                double lineCoveragePercent = ((double) lineCoverageInfo.getCoveredLines() / lineCoverageInfo.getTotalLines()) * 100;
                if (lineCoverageInfo.getTotalLines() == 0) {
                    lineCoveragePercent = 0;
                }
                BigDecimal lineCoverage = BigDecimal.valueOf(lineCoveragePercent).setScale(0, RoundingMode.HALF_UP);

                result.setCoveredLineNum(lineCoverageInfo.getCoveredLines());
                result.setTotalLineNum(lineCoverageInfo.getTotalLines());
                result.setLineCoverage(lineCoverage);
                result.setUncoveredStatements(lineCoverageInfo.getUncoveredStatements());
                context.complete(result);
            } else {
                context.complete(new CoverageAnalysisUtil.CoverageAnalysisResult());
            }
        }
    }

    /**
     * Counts the lines of the context's current target method. Each line from the first body
     * element's line to the last one's, inclusive, counts toward the total only when classData has
     * LineData for it. A counted line is covered when its hit count is positive; otherwise it
     * becomes an uncovered statement. Lines the coverage data has no entry for, such as blank or
     * comment lines, count toward neither total.
     */
    private LineCoverageInfo computeCoverageInfo(CallChainWorkFlowContext context, ClassData classData) {
        List<CoverageAnalysisUtil.Statement> uncoveredStatements = new ArrayList<>();
        int totalLines = 0;
        int coveredLines = 0;

        int[] lineRange = getMethodLineRange(context.getTargetMethod());
        // An empty range (no body, or a line that could not be resolved) is passed on to callers
        // as null.
        if (lineRange.length != 2) {
            return null;
        }

        int startLine = lineRange[0];
        int endLine = lineRange[1];
        for (int line = startLine; line <= endLine; line++) {
            LineData lineData = null;
            try {
                // An ArrayIndexOutOfBoundsException from the lookup leaves lineData null, so that
                // line is skipped like one without data and the loop continues with the next.
                lineData = classData.getLineData(line);
            } catch (ArrayIndexOutOfBoundsException ae) {
                // 记录警告但继续处理其他行
                LogUtil.error("Warning: Failed to get line data for line {}. Exception: {}", line, ae.getMessage());
            }

            if (lineData != null) {
                totalLines++;
                if (lineData.getHits() > 0) {
                    coveredLines++;
                } else {
                    CoverageAnalysisUtil.Statement statement = createUncoveredStatement(line, context.getTargetMethod());
                    uncoveredStatements.add(statement);
                }
            }
        }

        LineCoverageInfo lineCoverageInfo = new LineCoverageInfo();
        lineCoverageInfo.setCoveredLines(coveredLines);
        lineCoverageInfo.setTotalLines(totalLines);
        lineCoverageInfo.setUncoveredStatements(uncoveredStatements);
        return lineCoverageInfo;
    }

    /**
     * Returns {start, end} as 1-based lines of the first and last elements inside the method body.
     * It returns an empty array when there is no body, as for abstract or interface methods, or
     * when either line stays unresolved.
     */
    private int[] getMethodLineRange(PsiMethod method) {
        if (method.getBody() == null) {
            return new int[]{};
        }
        int startLine = -1;
        int endLine = -1;
        PsiElement firstElement = method.getBody().getFirstBodyElement();
        PsiElement lastElement = method.getBody().getLastBodyElement();
        if (firstElement != null) {
            startLine = getLineNumber(method.getContainingFile(), firstElement);
        }
        if (lastElement != null) {
            endLine = getLineNumber(method.getContainingFile(), lastElement);
        }
        // Both lines must be positive. A null first or last element, or a -1 from getLineNumber
        // for a missing file, leaves that line at -1 and yields the empty array.
        return startLine > 0 && endLine > 0 ? new int[]{startLine, endLine} : new int[]{};
    }

    /**
     * Converts the element's offset into a 1-based line by counting the newline-separated pieces
     * of the file text before it. Example: in "class A {\n  void m() {\n    x();", x() is at
     * offset 27. The prefix "class A {\n  void m() {\n    " splits into three pieces, so the line
     * is 3.
     */
    private int getLineNumber(PsiFile file, PsiElement element) {
        if (file == null || element == null) {
            return -1;
        }
        // getTextOffset can point at the name identifier of a named element rather than its first
        // character, which can matter when a body's first element is an annotated declaration.
        int offset = element.getTextOffset();
        return file.getText().substring(0, offset).split("\n").length;
    }

    /**
     * Builds the entry reported for one uncovered line: its number, its trimmed source text, type
     * "line" and reason "line not tested".
     */
    private CoverageAnalysisUtil.Statement createUncoveredStatement(int lineNumber, PsiMethod method) {
        CoverageAnalysisUtil.Statement stmt = new CoverageAnalysisUtil.Statement();
        stmt.setLineNumber(lineNumber);
        String sourceCode = getSourceCodeAtLine(method.getContainingFile(), lineNumber);
        stmt.setSourceCode(sourceCode);
        stmt.setType("line");
        stmt.setReason("line not tested");
        return stmt;
    }

    /**
     * Returns the trimmed text of a 1-based line, so lineNumber 3 reads lines[2]. A null file, a
     * number below 1 or one past the last line gives "".
     */
    private String getSourceCodeAtLine(PsiFile file, int lineNumber) {
        if (file == null || lineNumber <= 0) {
            return "";
        }
        String[] lines = file.getText().split("\n");
        return lineNumber <= lines.length ? lines[lineNumber - 1].trim() : "";
    }

    /**
     * Per-run state shared by the entry point, its listener and handleCoverageResult: the project,
     * the test class, the future the caller waits on, and a target method that
     * handleCoverageResult repoints while walking a call chain.
     */
    private static class CallChainWorkFlowContext {
        private final Project project;
        private final PsiClass testClass;
        /**
         * Not final because handleCoverageResult replaces it with each method of a call chain
         * before measuring it.
         */
        private PsiMethod targetMethod;
        /**
         * Created once per run; the first completion, by the listener, the dispose hook or the
         * timeout, fixes the value the caller receives.
         */
        private final CompletableFuture<CoverageAnalysisUtil.CoverageAnalysisResult> future = new CompletableFuture<>();

        public CallChainWorkFlowContext(Project project, PsiClass testClass, PsiMethod targetMethod) {
            this.project = project;
            this.testClass = testClass;
            this.targetMethod = targetMethod;
        }

        /**
         * Derived from the current target method, so after a chain walk it reflects the last
         * method's class; throws NullPointerException when the method has no containing class.
         */
        public PsiClass getTargetClass() {
            return Objects.requireNonNull(targetMethod.getContainingClass());
        }

        /**
         * Only the first call has an effect; later calls are ignored by
         * CompletableFuture.complete.
         */
        public void complete(CoverageAnalysisUtil.CoverageAnalysisResult report) {
            future.complete(report);
        }

        public CompletableFuture<CoverageAnalysisUtil.CoverageAnalysisResult> getReportFuture() {
            return future;
        }

        public Project getProject() {
            return project;
        }

        public void setTargetMethod(PsiMethod targetMethod) {
            this.targetMethod = targetMethod;
        }

        public PsiMethod getTargetMethod() {
            return this.targetMethod;
        }
    }

    /**
     * Holder for one method's counts: covered lines, lines with coverage data, and the statements
     * for the uncovered ones; the uncovered list's size equals totalLines minus coveredLines.
     */
    private static class LineCoverageInfo {
        private int coveredLines;
        private int totalLines;
        private List<CoverageAnalysisUtil.Statement> uncoveredStatements;

        public LineCoverageInfo() {
        }

        public int getCoveredLines() {
            return this.coveredLines;
        }

        public int getTotalLines() {
            return this.totalLines;
        }

        public List<CoverageAnalysisUtil.Statement> getUncoveredStatements() {
            return this.uncoveredStatements;
        }

        public void setCoveredLines(int coveredLines) {
            this.coveredLines = coveredLines;
        }

        public void setTotalLines(int totalLines) {
            this.totalLines = totalLines;
        }

        public void setUncoveredStatements(List<CoverageAnalysisUtil.Statement> uncoveredStatements) {
            this.uncoveredStatements = uncoveredStatements;
        }

        /**
         * Value equality over both counts and the statement list, where a null list equals only
         * another null list. canEqual is checked on the other object so that a subclass narrowing
         * canEqual keeps equality symmetric.
         */
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof LineCoverageInfo)) {
                return false;
            } else {
                LineCoverageInfo other = (LineCoverageInfo)o;
                if (!other.canEqual(this)) {
                    return false;
                } else if (this.getCoveredLines() != other.getCoveredLines()) {
                    return false;
                } else if (this.getTotalLines() != other.getTotalLines()) {
                    return false;
                } else {
                    Object this$uncoveredStatements = this.getUncoveredStatements();
                    Object other$uncoveredStatements = other.getUncoveredStatements();
                    if (this$uncoveredStatements == null) {
                        if (other$uncoveredStatements != null) {
                            return false;
                        }
                    } else if (!this$uncoveredStatements.equals(other$uncoveredStatements)) {
                        return false;
                    }

                    return true;
                }
            }
        }

        protected boolean canEqual(final Object other) {
            return other instanceof LineCoverageInfo;
        }

        /**
         * Folds the two counts and the list hash with multiplier 59, using 43 for a null list, so
         * objects equal by equals hash alike. Example: 2 covered, 5 total and a null list give ((1
         * * 59 + 2) * 59 + 5) * 59 + 43 = 212679.
         */
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            result = result * 59 + this.getCoveredLines();
            result = result * 59 + this.getTotalLines();
            Object $uncoveredStatements = this.getUncoveredStatements();
            result = result * 59 + ($uncoveredStatements == null ? 43 : $uncoveredStatements.hashCode());
            return result;
        }

        public String toString() {
            return "CoverageAnalysisByCallChainTool.LineCoverageInfo(coveredLines=" + this.getCoveredLines() + ", totalLines=" + this.getTotalLines() + ", uncoveredStatements=" + this.getUncoveredStatements() + ")";
        }
    }



}
