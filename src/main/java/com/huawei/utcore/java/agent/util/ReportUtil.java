/*
 * Turns a finished run of generated tests into a report and hands it to Workflow. First the
 * generated test methods for the current source method go into the context's method-pair map. A
 * coverage run then starts with a listener. Once coverage is gathered, the listener finds the
 * source class's coverage data and builds a TestExecutionReport from the matching run results and
 * the method's marked lines. Project-keyed flows use WorkFlowContext and V2 flows use
 * session-keyed SessionContext. The pair map is shared: the union methods fill it and the
 * collect-state methods read and then remove the entry, so union must run first.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.bean.SessionContext;
import com.huawei.utcore.common.utils.ApplicationUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.PluginInfoUtils;
import com.huawei.utcore.common.utils.ReflectionUtil;
import com.huawei.utcore.java.agent.bean.TestExecutionReport;
import com.huawei.utcore.java.agent.bean.TestMethodExecutionResult;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.listener.CoverageListener;
import com.huawei.utcore.java.utils.CoverageUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiFileUtil;
import com.huawei.utcore.java.utils.UIUtils;
import com.intellij.coverage.CoverageDataManager;
import com.intellij.coverage.CoverageSuite;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.rt.coverage.data.ClassData;
import com.intellij.rt.coverage.data.LineData;
import com.intellij.rt.coverage.data.ProjectData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Builds test execution reports from test run results and coverage data.
 */
public class ReportUtil {
    /**
     * union generated test methods
     *
     * @param workFlowContext context
     */
    public static void unionTestMethods(WorkFlowContext workFlowContext) {
        // If the test file holds no classes, nothing is recorded and any earlier pair entry for
        // the source method stays as it was.
        List<PsiClass> allTestClassList = PsiClassUtil.getAllClassesRecursive(workFlowContext.getTestFile());
        if (allTestClassList.isEmpty()) {
            return;
        }

        // Test methods are read from a new PSI file parsed from the test content stored in the
        // context, under a fixed temporary name, rather than from the test file's current PSI.
        PsiFile tempTestPsiFile = PsiFileUtil
                .createPsiJavaFile(workFlowContext.getTestFile().getProject(), "TempTestReportFile.java",
                        workFlowContext.getTestFileContent());
        PsiClassUtil.getMainClass(tempTestPsiFile).ifPresent(testClass -> {
            List<PsiMethod> psiMethods = PsiClassUtil.getTestMethodsByName(testClass);
            Map<PsiMethod, List<PsiMethod>> methodPairMap = workFlowContext.getMethodPairs();
            PsiMethod sourceMethod = workFlowContext.getSourceMethod();
            // put replaces any earlier list for the same source method, so only the last parsed
            // set is kept; if the parsed file has no main class, the map is not changed.
            methodPairMap.put(sourceMethod, psiMethods);
        });
    }

    /**
     * union generated test methods
     *
     * @param sessionContext context
     */
    public static void unionTestMethodsV2(SessionContext sessionContext) {
        // Same steps as unionTestMethods, but against the session context, with keys and values
        // typed only as PsiElement.
        List<PsiClass> allTestClassList = PsiClassUtil.getAllClassesRecursive(sessionContext.getTestFile());
        if (allTestClassList.isEmpty()) {
            return;
        }

        PsiFile tempTestPsiFile = PsiFileUtil
                .createPsiJavaFile(sessionContext.getTestFile().getProject(),
                        "TempTestReportFile.java",
                        sessionContext.getTestFileContent());
        PsiClassUtil.getMainClass(tempTestPsiFile).ifPresent(testClass -> {
            List<PsiElement> psiMethods = PsiClassUtil.getTestMethodsByNameV2(testClass);
            Map<PsiElement, List<PsiElement>> methodPairMap = sessionContext.getMethodPairs();
            PsiElement sourceMethod = sessionContext.getSourceMethod();
            methodPairMap.put(sourceMethod, psiMethods);
        });
    }

    /**
     * 报告阶段：合并测试方法后运行覆盖率，由采纳监听器完成采纳与 Otel 打点
     *
     * @param project Project
     */
    public static void startCollectReport(Project project) {
        // The union runs before the coverage run so that the listener's pair-map lookup finds the
        // generated tests; without it the listener sees an empty list and ends without a report.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        unionTestMethods(workFlowContext);
        CoverageUtil.runCoverageV3(workFlowContext.getTestFile(), getAcceptListener(project));
    }

    /**
     * final event processing
     *
     * @param project Project
     * @return CoverageListener
     */
    public static CoverageListener getAcceptListener(Project project) {
        // The listener keeps its own state: isFinished makes it handle one event, so any later
        // coverageGathered call only schedules resetConfig. testFile holds the test file captured
        // on the reporting path for the resets there.
        return new CoverageListener() {
            boolean isFinished = false;
            PsiFile testFile;

            @Override
            public void coverageGathered(@NotNull CoverageSuite coverageSuite) {
                super.coverageGathered(coverageSuite);
                WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
                if (isFinished) {
                    resetConfig(project, workFlowContext.getTestFile());
                    return;
                }
                PsiMethod method = workFlowContext.getSourceMethod();
                // getOrDefault covers a source method with no recorded pair; an empty list ends
                // the event without a report.
                List<PsiMethod> testMethods = workFlowContext.getMethodPairs().getOrDefault(method, List.of());
                if (testMethods.isEmpty()) {
                    isFinished = true;
                    LogUtil.warn("testMethods is null, skip dotting");
                    resetConfig(project, workFlowContext.getTestFile());
                    return;
                }
                try {
                    // Each missing input (coverage data, test file, source class) logs a warning,
                    // restores the views and returns; the finally block sets isFinished on these
                    // returns as well.
                    CoverageDataManager coverageDataManager = CoverageDataManager.getInstance(project);
                    ProjectData projectData = coverageSuite.getCoverageData(coverageDataManager);
                    PsiClass sourceClass = workFlowContext.getSourceClass();
                    if (Objects.isNull(projectData)) {
                        isFinished = true;
                        LogUtil.warn("projectData is null, skip dotting");
                        resetConfig(project, workFlowContext.getTestFile());
                        return;
                    }
                    if (Objects.isNull(workFlowContext.getTestFile())) {
                        isFinished = true;
                        LogUtil.warn("testFile is null, skip dotting");
                        resetConfig(project, workFlowContext.getTestFile());
                        return;
                    }
                    if (Objects.isNull(sourceClass)) {
                        isFinished = true;
                        LogUtil.warn("sourceClass is null, skip dotting");
                        resetConfig(project, workFlowContext.getTestFile());
                        return;
                    }
                    // The qualified name is read inside a read action, as PSI reads off the
                    // dispatch thread require, and keys the per-class coverage lookup whose result
                    // is passed on as it is.
                    String sourceClassName = ReadAction.compute(sourceClass::getQualifiedName);
                    ClassData classData = projectData.getClassData(sourceClassName);
                    // The report is built before the session-id check, so collectExecutionReport
                    // runs here, and removes the source method's pair entry, even when nothing is
                    // sent.
                    TestExecutionReport testExecutionReport = ReportUtil.collectExecutionReport(project, classData);
                    testFile = workFlowContext.getTestFile();
                    String subSessionId = WorkFlowContext.getInstance(project).getSubSessionId();
                    String currentSessionId = WorkFlowContext.getInstance(project).getCurrentSessionId();
                    // Sending happens only when both ids are non-blank and differ: sub "a" with
                    // current "a" sends nothing, while "a" and "b" sends.
                    if (StringUtils.isNotBlank(subSessionId) && StringUtils.isNotBlank(currentSessionId)
                            && !subSessionId.equals(currentSessionId)) {
                        LogUtil.info("start accept dot");
                        // acceptDot is sent only when the integration environment equals
                        // "internal"; otelDot is tried in every environment.
                        if (PluginInfoUtils.getIntegrationEnv().equals("internal")) {
                            Workflow.acceptDot(testExecutionReport, project);
                        }
                        // An otelDot failure is caught here so the context removal and final reset
                        // below still run; this path therefore schedules two resets.
                        try {
                            Workflow.otelDot(testExecutionReport, project);
                        } catch (Exception e) {
                            resetConfig(project, testFile);
                            LogUtil.error("OtelDot failed", e);
                        }
                    }
                    // WorkFlowContext.removeProject is called on this path whether or not the ids
                    // allowed sending, but not on the early-return or failure paths.
                    WorkFlowContext.removeProject(project);
                    LogUtil.info("accept dot success");
                    resetConfig(project, testFile);
                } catch (Exception e) {
                    // Any exception from the coverage lookup or report building still restores the
                    // views; isFinished is then set by the finally block.
                    resetConfig(project, workFlowContext.getTestFile());
                    LogUtil.error("Coverage Analysis failed", e);
                } finally {
                    isFinished = true;
                }
            }

            // The suite-choice hooks only log and leave the listener state alone.
            @Override
            public void beforeSuiteChosen() {
                LogUtil.info("Get Accept Listener end, reset config");
            }

            @Override
            public void afterSuiteChosen() {
                LogUtil.info("Get Accept Listener end, reset config");
            }
        };
    }

    /**
     * Re-enables the coverage view and the run view after a short delay.
     *
     * @param project  Project
     * @param testFile test file whose run view is restored
     */
    public static void resetConfig(Project project, PsiFile testFile) {
        // Runs on a pooled thread so the two-second sleep does not hold up the caller; the
        // coverage and run views are turned back on only after it.
        ApplicationUtil.executeOnPooledThread(() -> {
            try {
                Thread.sleep(2000);
                LogUtil.info("Execute cover end, setCoverageView true");
                UIUtils.setCoverageView(project, true);
                UIUtils.setRunView(testFile, true);
            } catch (InterruptedException e) {
                LogUtil.error("coverageGathered sleep interrupted");
            }
        });
    }

    /**
     * CoverageView task processing.
     *
     * @param sessionId SessionId
     * @return CoverageListener
     */
    public static CoverageListener getAcceptListenerV2(String sessionId) {
        // Keyed by session id, this listener fetches the SessionContext on each event; past the
        // null check, its finally block removes the session on every path, including early returns
        // and failures.
        return new CoverageListener() {
            boolean isFinished = false;

            @Override
            public void coverageGathered(@NotNull CoverageSuite coverageSuite) {
                super.coverageGathered(coverageSuite);
                SessionContext sessionContext = SessionContext.getInstance(sessionId);
                // With no session there is no project or test file to restore, so the event is
                // ignored without a reset.
                if (sessionContext == null) {
                    LogUtil.warn("SessionContext is null for session ID: {}, skip coverageGathered", sessionId);
                    return;
                }
                Project project = sessionContext.getProject();
                // A repeat event that still finds a session only restores the views.
                if (isFinished) {
                    resetConfig(project, sessionContext.getTestFile());
                    return;
                }
                try {
                    CoverageDataManager coverageDataManager = CoverageDataManager.getInstance(project);
                    ProjectData projectData = coverageSuite.getCoverageData(coverageDataManager);
                    PsiElement sourceClass = sessionContext.getSourceClass();
                    if (Objects.isNull(projectData)) {
                        isFinished = true;
                        LogUtil.warn("projectData is null, skip dotting");
                        resetConfig(project, sessionContext.getTestFile());
                        return;
                    }
                    if (Objects.isNull(sessionContext.getTestFile())) {
                        isFinished = true;
                        LogUtil.warn("testFile is null, skip dotting");
                        resetConfig(project, sessionContext.getTestFile());
                        return;
                    }
                    if (Objects.isNull(sourceClass)) {
                        isFinished = true;
                        LogUtil.warn("sourceClass is null, skip dotting");
                        resetConfig(project, sessionContext.getTestFile());
                        return;
                    }
                    // ClassData stays null when the source element is not a PsiClass, and Workflow
                    // receives that null as it is.
                    ClassData classData = null;
                    if(sourceClass instanceof PsiClass psiSourceClass){
                        String sourceClassName = ReadAction.compute(psiSourceClass::getQualifiedName);
                        classData = projectData.getClassData(sourceClassName);
                    }
                    Workflow.acceptAndOtelDottingByCoverageResult(sessionId, classData);
                    LogUtil.info("accept dot success");
                    resetConfig(project, sessionContext.getTestFile());
                } catch (Exception e) {
                    resetConfig(project, sessionContext.getTestFile());
                    // The failure log reads the test file's name, so a null test file is logged as
                    // a plain warning instead.
                    if (Objects.isNull(sessionContext.getTestFile())) {
                        LogUtil.warn("Coverage Analysis failed, testFile is null");
                        return;
                    }
                    LogUtil.error("Coverage Analysis failed, testfile ={} ", sessionContext.getTestFile().getName(), e);
                } finally {
                    isFinished = true;
                    LogUtil.warn("Task end, Remove project.");
                    SessionContext.removeProject(sessionId);
                }
            }

            @Override
            public void beforeSuiteChosen() {
                LogUtil.info("Get Accept Listener end, reset config");
            }

            @Override
            public void afterSuiteChosen() {
                LogUtil.info("Get Accept Listener end, reset config");
            }
        };
    }

    /**
     * update the context
     *
     * @param workFlowContext     WorkFlowContext
     * @param testExecutionReport test execution report
     */
    private static void updateContext(WorkFlowContext workFlowContext, TestExecutionReport testExecutionReport) {
        // Compiled and total test case counts are both the number of matched results; passed
        // counts results whose magnitude equals the PASSED_INDEX value read by reflection from the
        // IDE's TestStateInfo.Magnitude. Example: magnitudes passed, passed, failed give compiled
        // 3, total 3, passed 2.
        workFlowContext.setCompiledTestCaseNum(testExecutionReport.getMethodExecutionResultList().size());
        workFlowContext.setPassedTestCaseNum((int) testExecutionReport.getMethodExecutionResultList().stream()
                .filter(methodExecutionResult -> methodExecutionResult.getMagnitude() == ReflectionUtil
                        .getField("com.intellij.execution.testframework.sm.runner.states.TestStateInfo$Magnitude",
                                "PASSED_INDEX")).count());
        workFlowContext.setTotalTestCaseNum(testExecutionReport.getMethodExecutionResultList().size());
        // The line counts are copied from the report's coverage part.
        workFlowContext.setCoveredLineNum(testExecutionReport.getTestExecutionCoverage().getCoveredLines());
        workFlowContext.setTotalLineNum(testExecutionReport.getTestExecutionCoverage().getTotalLines());
    }

    /**
     * collect Test running reports
     *
     * @param project         Project
     * @param sourceClassData ClassData
     * @return TestExecutionReport
     */
    public static TestExecutionReport collectExecutionReport(Project project, ClassData sourceClassData) {
        // Collecting the state report also removes the source method's pair entry, so a second
        // call for the same method matches no run results.
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        List<TestMethodExecutionResult> testExecuteStateReport = collectExecuteStateReport(project);
        PsiMethod method = workFlowContext.getSourceMethod();
        TestExecutionReport.TestExecutionCoverage testExecutionCoverage = ReportUtil
                .collectCoverageReport(method, sourceClassData);
        // Mutant counts are not computed here; they are copied from the context into the coverage
        // part.
        testExecutionCoverage.setKilledMutantNum(workFlowContext.getKilledMutantNum());
        testExecutionCoverage.setTotalMutantNum(workFlowContext.getTotalMutantNum());
        PsiFile testFile = workFlowContext.getTestFile();
        PsiClass sourceClass = workFlowContext.getSourceClass();
        // The test file and source class must be non-null here; the project listener checks both
        // before calling.
        return TestExecutionReport.builder()
                .testClassName(testFile.getName())
                .className(sourceClass.getName())
                .classPath(ReadAction.compute(sourceClass::getContainingFile).getVirtualFile().getPath())
                .testClassPath(testFile.getVirtualFile().getPath())
                .methodName(method.getName())
                .testExecutionCoverage(testExecutionCoverage)
                .methodExecutionResultList(testExecuteStateReport)
                .build();
    }

    /**
     * collect Test running reports
     *
     * @param sessionId session id
     * @param sourceClassData ClassData
     * @return TestExecutionReport
     */
    public static TestExecutionReport collectExecutionReportV2(String sessionId, ClassData sourceClassData) {
        // Returns null unless the session's source method is a PsiMethod and its source class is a
        // PsiClass. The state report is collected, and the pair entry removed, before that check,
        // so this happens even when null is returned. Mutant counts are not set in this version.
        SessionContext sessionContext = SessionContext.getInstance(sessionId);
        List<TestMethodExecutionResult> testExecuteStateReport = collectExecuteStateReportV2(sessionId);
        PsiElement method = sessionContext.getSourceMethod();
        PsiElement sourceClass = sessionContext.getSourceClass();
        if (method instanceof PsiMethod && sourceClass instanceof PsiClass) {
            PsiMethod psiMethod = (PsiMethod) method;
            PsiClass psiSourceClass = (PsiClass) sourceClass;
            TestExecutionReport.TestExecutionCoverage testExecutionCoverage = ReportUtil
                    .collectCoverageReport(psiMethod, sourceClassData);
            PsiFile testFile = sessionContext.getTestFile();
            return TestExecutionReport.builder().testClassName(testFile.getName())
                    .className(psiSourceClass.getName())
                    .classPath(ReadAction.compute(sourceClass::getContainingFile).getVirtualFile().getPath())
                    .testClassPath(testFile.getVirtualFile().getPath())
                    .methodName(psiMethod.getName())
                    .testExecutionCoverage(testExecutionCoverage)
                    .methodExecutionResultList(testExecuteStateReport)
                    .build();
        }
        return null;
    }

    /**
     * Counts the covered and total marked lines of the given method.
     *
     * @param method          PsiMethod
     * @param sourceClassData ClassData
     * @return TestExecutionReport.TestExecutionCoverage
     */
    public static TestExecutionReport.TestExecutionCoverage collectCoverageReport(PsiMethod method,
                                                                                  ClassData sourceClassData) {
        // A marked line counts as covered when it was hit at least once: hits 0, 3, 1 give 2
        // covered of 3; an empty list gives 0 of 0.
        final List<LineData> lineDataList = CoverageUtil.getMarkedLineData(sourceClassData, method);
        int coveredLines = (int) lineDataList.stream().filter(lineData -> lineData.getHits() >= 1).count();
        return new TestExecutionReport.TestExecutionCoverage(coveredLines, lineDataList.size());
    }

    /**
     * Get test running report data.
     *
     * @param project Project
     * @return List<TestMethodExecutionResult>
     */
    public static List<TestMethodExecutionResult> collectExecuteStateReport(Project project) {
        // Run results are fetched by the test class's simple name and kept when their test method
        // name contains any generated method name as a substring, so "testAdd" also keeps a result
        // named "testAddAll".
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        Optional<PsiClass> testClass = PsiClassUtil.getMainClass(workFlowContext.getTestFile());
        List<TestMethodExecutionResult> finalResults = new ArrayList<>();
        // With no main class in the test file, an empty list is returned and the pair entry is
        // kept.
        if (testClass.isEmpty()) {
            LogUtil.warn("not found class, testFile={}", workFlowContext.getTestFile());
            return finalResults;
        }
        PsiMethod method = workFlowContext.getSourceMethod();
        List<PsiMethod> testMethods = workFlowContext.getMethodPairs().getOrDefault(method, List.of());
        List<TestMethodExecutionResult> testMethodExecutionResults =
                TestExecutionUtil.getTestMethodsExecutionResults(project, testClass.get().getName());
        List<String> testMethodNames = testMethods.stream().map(PsiMethod::getName).collect(Collectors.toList());
        testMethodExecutionResults.stream().filter(m -> testMethodNames.stream()
                        .anyMatch(name -> m.getTestMethodName().contains(name)))
                .forEach(finalResults::add);
        // The pair entry is removed only after matching, so a later call for the same source
        // method matches nothing.
        workFlowContext.getMethodPairs().remove(method);
        return finalResults;
    }

    /**
     * Get test running report data.
     *
     * @param sessionId session id
     * @return List<TestMethodExecutionResult>
     */
    public static List<TestMethodExecutionResult> collectExecuteStateReportV2(String sessionId) {
        SessionContext sessionContext = SessionContext.getInstance(sessionId);
        Optional<PsiClass> testClass = PsiClassUtil.getMainClass(sessionContext.getTestFile());
        List<TestMethodExecutionResult> finalResults = new ArrayList<>();
        if (testClass.isEmpty()) {
            LogUtil.warn("not found class, testFile={}", sessionContext.getTestFile());
            return finalResults;
        }
        PsiElement method = sessionContext.getSourceMethod();
        List<PsiElement> testMethods = sessionContext.getMethodPairs().getOrDefault(method, List.of());
        LogUtil.info("testMethods size is: {}", testMethods.size());
        List<TestMethodExecutionResult> testMethodExecutionResults =
                TestExecutionUtil.getTestMethodsExecutionResults(sessionContext.getProject(), testClass.get().getName());
        // Prefer the @DisplayName value, since the run results are reported under it
        List<String> testMethodNames = testMethods.stream().map(testMethod -> {
            // Elements that are not a PsiMethod map to an empty string, which every result name
            // contains, so such an element makes every run result of the class match.
            PsiMethod psiMethod = testMethod instanceof PsiMethod ? (PsiMethod) testMethod : null;
            if (psiMethod != null) {
                PsiAnnotation displayNameAnnotation = ReadAction.compute(() ->
                        psiMethod.getAnnotation("org.junit.jupiter.api.DisplayName"));
                if (displayNameAnnotation != null) {
                    PsiElement valueElement = displayNameAnnotation.findAttributeValue("value");
                    if (valueElement != null) {
                        // The value's source text is used with all double quotes stripped:
                        // @DisplayName("adds two numbers") yields adds two numbers, while a
                        // constant reference is used exactly as written.
                        String value = ReadAction.compute(valueElement::getText);
                        if (value != null && !value.isEmpty()) {
                            return value.replace("\"", "");
                        }
                    }
                }
                // Falls back to the method name when there is no DisplayName annotation, no value,
                // or an empty value text.
                return psiMethod.getName();
            }
            return "";
        }).collect(Collectors.toList());
        testMethodExecutionResults.stream().filter(m -> testMethodNames.stream()
                        .anyMatch(name -> m.getTestMethodName().contains(name)))
                .forEach(finalResults::add);
        // Removing the entry here means a repeat call for this source method returns no results.
        sessionContext.getMethodPairs().remove(method);
        return finalResults;
    }

    /**
     * Determines whether the file name contains "Test".
     *
     * @param file VirtualFile
     * @return boolean
     */
    private static boolean isJavaTestClass(VirtualFile file) {
        // A case-sensitive substring check: "MyTests.java" matches, but "mytest.java" does not.
        return file.getName().contains("Test");
    }
}
