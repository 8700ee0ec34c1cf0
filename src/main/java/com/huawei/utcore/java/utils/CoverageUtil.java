/*
 * Reads line-hit data from the IDE's current coverage suites bundle and launches coverage runs for
 * a method, class or file. The read side maps a file to its main class's ClassData, where the
 * lines array is indexed by source line number, and collects lines with hits; isCovered then
 * checks those lines against a method's line range. The run side builds or reuses a run
 * configuration inside read actions, then hands it to a non-blocking read action that finishes on
 * the UI thread. There, performV3 registers an optional coverage listener and starts the
 * configuration with a CoverageExecutor.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.utils.ApplicationUtil;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ReflectionUtil;
import com.huawei.utcore.java.listener.CoverageListener;
import com.intellij.coverage.CoverageDataManager;
import com.intellij.coverage.CoverageExecutor;
import com.intellij.coverage.CoverageSuite;
import com.intellij.coverage.CoverageSuitesBundle;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunManagerEx;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.runners.ExecutionUtil;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.NonBlockingReadAction;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.rt.coverage.data.ClassData;
import com.intellij.rt.coverage.data.LineData;
import com.intellij.rt.coverage.data.ProjectData;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class CoverageUtil {
    /**
     * Returns an empty list when there is no active bundle, no project data, no main class or no
     * ClassData for that class's qualified name. Otherwise it scans from the file's start line up
     * to the end of the class's lines array and keeps each line whose hit count is positive.
     */
    public static List<Integer> getCoveredLineNumsV2(PsiFile sourcePsiFile) {
        List<Integer> coveredLineNums = new ArrayList<>();
        CoverageDataManager dataManager = CoverageDataManager.getInstance(sourcePsiFile.getProject());
        CoverageSuitesBundle bundle = dataManager.getCurrentSuitesBundle();
        if (bundle == null) {
            return coveredLineNums;
        }
        ProjectData projectData = bundle.getCoverageData();
        if (projectData == null) {
            return coveredLineNums;
        }
        Optional<PsiClass> optional = PsiClassUtil.getMainClass(sourcePsiFile);
        if (optional.isEmpty()) {
            return coveredLineNums;
        }
        ClassData classData = projectData.getClassData(optional.get().getQualifiedName());
        if (classData == null) {
            return coveredLineNums;
        }
        int startLineNum = CommonPsiUtil.getStartLineNum(sourcePsiFile);
        int endLineNum = CommonPsiUtil.getEndLineNum(sourcePsiFile);
        for (int lineNum = startLineNum; lineNum < classData.getLines().length; lineNum++) {
            LineData lineData = classData.getLineData(lineNum);
            if (lineData != null) {
                int hits = lineData.getHits();
                boolean isCovered = hits > 0;
                if (isCovered) {
                    coveredLineNums.add(lineNum);
                }
            }
        }
        return coveredLineNums;
    }

    /**
     * Collects every non-null LineData in the method's range, whether hit or not. The end line is
     * exclusive and the array length caps the range. Example: start 10, end 15 and an array of
     * length 12 yield indices 10 and 11 only.
     */
    public static List<LineData> getMarkedLineData(ClassData sourceClassData, PsiMethod psiMethod) {
        List<LineData> lineDataList = new ArrayList<>();
        int startLineNum = CommonPsiUtil.getStartLineNum(psiMethod);
        int endLineNum = CommonPsiUtil.getEndLineNum(psiMethod);
        // The cast assumes the lines array of this ClassData holds LineData entries.
        LineData[] lines = (LineData[]) sourceClassData.getLines();
        for (int lineNum = startLineNum; lineNum < endLineNum && lineNum <= lines.length - 1; lineNum++) {
            LineData lineData = lines[lineNum];
            if (lineData == null) {
                continue;
            }
            lineDataList.add(lineData);
        }
        return lineDataList;
    }

    public static boolean isCovered(@NotNull PsiMethod psiMethod) {
        PsiFile psiFile = psiMethod.getContainingFile();
        List<Integer> coveredLineNums = getCoveredLineNumsV2(psiFile);
        int startLineNum = CommonPsiUtil.getStartLineNum(psiMethod);
        int endLineNum = CommonPsiUtil.getEndLineNum(psiMethod);
        return coveredLineNums.stream().anyMatch(
                lineNum -> lineNum >= startLineNum && lineNum <= endLineNum
        );
    }
    /**
     * Elements other than a method, file or class are ignored, as is a null element. All PSI
     * access happens inside read actions so this can be called off the UI thread.
     */
    public static void runCoverageV3(PsiElement psiElement, CoverageListener coverageListener) {
        if (psiElement == null) {
            return;
        }
        if (!(psiElement instanceof PsiMethod) && !(psiElement instanceof PsiFile) && !(psiElement instanceof PsiClass)) {
            return;
        }
        // 检查 PsiFile 是否有效
        if (psiElement instanceof PsiFile psiFile) {
                if (Boolean.FALSE.equals(ReadAction.compute(psiFile::isValid))) {
                    LogUtil.error("invalid_file: {}", psiFile);
                    return;
                }
        }
        // 获取 ConfigurationContext
        ConfigurationContext context = ReadAction.compute(
                (ThrowableComputable<ConfigurationContext, RuntimeException>) () ->
                        ReadAction.compute(() -> new ConfigurationContext(psiElement))
        );
        // 查找已存在的 RunConfiguration 或创建新的
        RunnerAndConfigurationSettings settings = ReadAction.compute(
                (ThrowableComputable<RunnerAndConfigurationSettings, RuntimeException>) () ->
                        ReadAction.compute(context::findExisting)
        );
        // With no matching configuration, one is created from a context built on the containing
        // file and registered with the run manager. If creation also fails, settings stays null
        // and performV3 returns without running.
        if (Objects.isNull(settings)) {
            PsiFile containingFile = ReadAction.compute(psiElement::getContainingFile);
            PsiLocation<PsiFile> location = ReadAction.compute(() -> new PsiLocation<>(containingFile));

            ConfigurationContext configurationContext = ReadAction.compute(() ->
                    ConfigurationContext.createEmptyContextForLocation(location));

            RunnerAndConfigurationSettings createdSettings = ReadAction.compute(configurationContext::getConfiguration);
            if (Objects.nonNull(createdSettings)) {
                RunManager runManager = context.getRunManager();
                runManager.addConfiguration(createdSettings);
                settings = createdSettings;
            }
        }

        // 为了使用 Lambda，将 settings 复制为最终变量
        RunnerAndConfigurationSettings finalSettings = settings;
        // 异步执行配置（避免阻塞调用线程）
        NonBlockingReadAction<RunnerAndConfigurationSettings> readAction = ReadAction.nonBlocking(() -> finalSettings);
        Consumer<RunnerAndConfigurationSettings> consumer = (RunnerAndConfigurationSettings config) ->
                performV3(config, context, coverageListener);
        // 调用 finishOnUiThread，无需手动检查 coverageListener
        Object rawState = ReflectionUtil.getField("com.intellij.openapi.application.ModalityState", "NON_MODAL");
        if (!(rawState instanceof ModalityState)) {
            LogUtil.error("modalityState is null or not ModalityState type");
            return;
        }
        ModalityState modalityState = (ModalityState) rawState;
        // The read action only passes the settings through. Finishing on the UI thread with
        // NON_MODAL means performV3 runs on the UI thread while no modal dialog is open.
        readAction.finishOnUiThread(modalityState, consumer)
                .submit(AppExecutorUtil.getAppExecutorService());
    }

    /**
     * Requires a RunManagerEx and a non-null configuration, otherwise nothing happens. In
     * unit-test mode it stops after selecting and logging, so no listener is registered and
     * nothing is executed.
     */
    private static void performV3(RunnerAndConfigurationSettings configuration, ConfigurationContext context,
                                  CoverageListener coverageListener) {
        RunManager runManager = context.getRunManager();
        if (!(runManager instanceof RunManagerEx)) {
            return;
        }
        if (configuration == null) {
            return;
        }
        // 如果设置为从上下文设置运行配置，则设置选中的配置
        if (runManager.shouldSetRunConfigurationFromContext()) {
            runManager.setSelectedConfiguration(configuration);
        }
        String configurationClass = configuration.getConfiguration().getClass().getName();
        LogUtil.info(String.format("Execute run configuration: %s", configurationClass));
        if (ApplicationUtil.isUnitTestMode()) {
            LogUtil.info("Unit test mode detected, skipping execution.");
            return;
        }
        // 如果覆盖率监听器存在，则设置套件监听器
        if (coverageListener != null) {
            Project project = context.getProject();
            CoverageDataManager mgr = CoverageDataManager.getInstance(project);
            // The listener is tied to its own disposable, so the coverage manager drops it once
            // that disposable is disposed. The listener is added before execution so it is already
            // registered when the suite produced by this run is reported.
            mgr.addSuiteListener(coverageListener, coverageListener.getDisposable());
        }
        // 创建 CoverageExecutor 实例
        CoverageExecutor executor = new CoverageExecutor();
        DataContext dataContext = context.getDefaultDataContext();
        // 现在可以直接调用 doRunConfiguration，因所有异步工作都已完成
        LogUtil.info("Execute run doRunConfiguration");
        // Both the coverage view and the run view for the target file are hidden before the run
        // starts.
        setCoverageView(context.getProject(), false);
        if (context.getPsiLocation() != null && context.getPsiLocation().getContainingFile() != null) {
            UIUtils.setRunView(context.getPsiLocation().getContainingFile(), false);
        }
        // CoverageExecutor makes the run collect coverage into a new suite, which then becomes
        // what getCoveredLineNumsV2 reads from the current bundle.
        ExecutionUtil.doRunConfiguration(configuration, executor,null,null,dataContext);
    }

    // 清除所有覆盖率套件
    public static void clearCoverageSuite(Project project) {
        CoverageDataManager coverageDataManager = CoverageDataManager.getInstance(project);
        clearCoverageSuite(coverageDataManager);
    }
    /**
     * Removes suites one by one. If a removal throws, the exception is logged and the suites not
     * yet reached are left in place.
     */
    public static void clearCoverageSuite(CoverageDataManager coverageDataManager) {
        // 遍历所有覆盖率套件并移除它们
        try {
            for (CoverageSuite suite : coverageDataManager.getSuites()) {
                coverageDataManager.removeCoverageSuite(suite);
            }
        } catch (Exception e) {
            LogUtil.error("removeCoverageSuite_error", e);
        }
    }
    // 设置覆盖率视图是否可见
    public static void setCoverageView(Project project, boolean view) {
        UIUtils.setCoverageView(project, view);
    }
}
