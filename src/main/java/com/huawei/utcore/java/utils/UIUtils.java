/*
 * Static IDE helpers for one plugin: they open a test file and mark the parts of its test methods
 * a user should complete, close or hide tool windows, and switch whether the run and coverage
 * views activate on a run. openAndHighlight gathers target elements through
 * findJavaMethodParamPsiExpressions, opens the first one in an editor, then hands all of them to
 * highlightElements and showHint. setRunView and setCoverageView first record the file or project
 * in ApplicationContext collections and then change settings. setRunView resolves the run
 * configuration off the UI thread and applies the flag back on the UI thread.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.utils.ApplicationUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.context.ApplicationContext;
import com.intellij.codeInsight.highlighting.HighlightManager;
import com.intellij.codeInsight.hint.HintManagerImpl;
import com.intellij.codeInsight.hint.HintUtil;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.ide.util.EditorHelper;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLiteral;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNameValuePair;
import com.intellij.psi.PsiPrefixExpression;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.LightweightHint;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.ui.accessibility.AccessibleContextUtil;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 各类UI操作工具
 */
public class UIUtils {
    /**
     * 打开测试文件，高亮测试方法中的参数表达式并提示补全
     *
     * @param testFile 测试文件
     * @param highlightTestMethods 需要高亮的测试方法
     */
    public static void openAndHighlight(VirtualFile testFile, List<PsiMethod> highlightTestMethods) {
        // Returns quietly when the file no longer exists or there is nothing to highlight; the
        // file itself is never opened directly, since the editor is opened from the first
        // collected element.
        if(!testFile.exists() || CollectionUtils.isEmpty(highlightTestMethods)){
            return;
        }


        List<PsiElement> paramExpressions = new ArrayList<>();
        for (PsiMethod testMethod: highlightTestMethods) {
            // Methods whose PSI has been invalidated, for example by a reparse, are skipped so
            // that annotations and children are never read from them.
            if(!testMethod.isValid()){
                continue;
            }
            // Copied into a mutable list so the fallback can add to it: a method with no parameter
            // expressions is highlighted as a whole, so each valid method contributes at least one
            // element.
            List<PsiElement> elements = new ArrayList<>(findJavaMethodParamPsiExpressions(testMethod));
            if (CollectionUtils.isEmpty(elements)) {
                elements.add(testMethod);
            }
            paramExpressions.addAll(elements);
        }
        // Reached only when every given method was invalid.
        if(paramExpressions.size() <= 0){
            return;
        }

        // Only the first element decides which editor opens and where it scrolls; the remaining
        // elements are highlighted in that same editor.
        PsiElement element = paramExpressions.get(0);
        if(!element.isValid()){
            return;
        }
        Editor editor = EditorHelper.openInEditor(element);
        Project project = element.getProject();
        if (editor == null || project == null) {
            return;
        }
        // Moves focus to the editor, so the hint placed at its caret is shown to the user.
        ToolWindowManager.getInstance(project).activateEditorComponent();

        highlightElements(editor, paramExpressions);

        showHint(editor, "Please check and complete this test function",null);
    }

    private static void showHint(Editor editor, String text, HyperlinkListener hyperlinkListener){
        // The cast is needed because getHintPosition and the seven-argument showEditorHint used
        // below are declared on the implementation class.
        HintManagerImpl hintManager = (HintManagerImpl) HintManagerImpl.getInstance();
        JComponent label = HintUtil.createInformationLabel(
                text,
                hyperlinkListener,
                null,
                null);
        // In unit-test mode the label is built but never shown.
        if (ApplicationUtil.isUnitTestMode()) {
            return;
        }

        AccessibleContextUtil.setName(label, "Hint");
        LightweightHint hint = new LightweightHint(label);
        // The hint is placed relative to the caret's visual position, and it is dismissed after
        // the 20000 ms timeout passed to showEditorHint.
        Point point = HintManagerImpl
                .getHintPosition(hint, editor, editor.getCaretModel().getVisualPosition(), (short) 1);
        hintManager.showEditorHint(
                hint,
                editor,
                point,
                2,
                20000,
                true,
                (short) 1);
    }

    private static void highlightElements(Editor editor, List<? extends PsiElement> elements){
        // With hideByTextChange set to true, the highlights disappear once the user edits the
        // text; the null highlighter collection means this code keeps no handle with which to
        // remove them later.
        HighlightManager highlightManager = HighlightManager.getInstance(editor.getProject());
        highlightManager.addOccurrenceHighlights(
                editor,
                elements.toArray(new PsiElement[elements.size()]),
                EditorColors.LIVE_TEMPLATE_ATTRIBUTES,
                true,
                null);
    }

    private static List<PsiElement> findJavaMethodParamPsiExpressions(PsiMethod testMethod) {
        // Each annotation is looked up by its short name and then by its qualified name, so both
        // import styles are matched.
        PsiAnnotation parameterizedTest = testMethod.getAnnotation("ParameterizedTest");
        if (parameterizedTest == null) {
            parameterizedTest = testMethod.getAnnotation("org.junit.jupiter.params.ParameterizedTest");
        }
        PsiAnnotation csvSource = testMethod.getAnnotation("CsvSource");
        if (csvSource == null) {
            csvSource = testMethod.getAnnotation("org.junit.jupiter.params.provider.CsvSource");
        }
        PsiAnnotation csvFileSource = testMethod.getAnnotation("CsvFileSource");
        if (csvFileSource == null) {
            csvFileSource = testMethod.getAnnotation("org.junit.jupiter.params.provider.CsvFileSource");
        }

        List<PsiElement> elements = new ArrayList<>();
        // A parameterized test yields every CsvSource attribute and the files value of
        // CsvFileSource; with any other source the list stays empty and the caller highlights the
        // whole method instead.
        if (parameterizedTest != null) {
            if (csvSource != null) {
                elements.addAll(Arrays.asList(csvSource.getParameterList().getAttributes()));
            }
            if (csvFileSource != null) {
                setCsvFileSource(elements, csvFileSource);
            }
        } else {
            // A literal whose parent is a prefix expression is dropped because that prefix
            // expression is added next, so for -1 the whole -1 is highlighted once rather than the
            // 1 plus its parent.
            elements.addAll(new ArrayList<>(PsiTreeUtil.findChildrenOfType(testMethod, PsiLiteral.class)).stream()
                    .filter(liter -> !(liter.getParent() instanceof PsiPrefixExpression)).collect(Collectors.toList()));
            elements.addAll(new ArrayList<PsiElement>(PsiTreeUtil.findChildrenOfType(testMethod, PsiPrefixExpression.class)));
        }
        return elements;
    }

    private static void setCsvFileSource(List<PsiElement> elements, PsiAnnotation csvFileSource) {
        PsiNameValuePair[] attributes = csvFileSource.getParameterList().getAttributes();
        for (PsiNameValuePair pair : attributes) {
            // Only the files attribute is collected; other attributes of the annotation are
            // ignored.
            if ("files".equals(pair.getAttributeName())) {
                elements.add(pair.getValue());
            }
        }
    }

    /**
     * 关闭工具栏
     *
     * @param project  project
     * @param toolName toolName
     */
    public static void closeToolWindow(Project project, String toolName) {
        ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
        // getToolWindow returns null when no window is registered under that id, in which case
        // nothing happens.
        ToolWindow toolWindow = toolWindowManager.getToolWindow(toolName);
        if (toolWindow != null) {
            // remove unregisters the window, whereas hideToolWindow keeps it registered.
            toolWindow.remove();
        }
    }

    /**
     * 隐藏工具栏
     *
     * @param project  project
     * @param toolName toolName
     */
    public static void hideToolWindow(Project project, String toolName) {
        ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
        ToolWindow toolWindow = toolWindowManager.getToolWindow(toolName);
        if (toolWindow != null) {
            // The callback runs once hiding completes; invokeLater then queues the showing of the
            // main window on the UI thread, and it is skipped if that window is not registered.
            toolWindow.hide(() -> {
                //隐藏结束后打开主页面
                ApplicationUtil.invokeLater(() -> {
                    ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow("huawei.codespiritToolWindow");
                    if (window == null) {
                        return;
                    }
                    window.show();
                });
            });
        }
    }

    /**
     * 设置run窗口，点击run按钮时，展示run tab
     *
     * @param psiFile psi file
     * @param view    是否展示
     */
    public static void setRunView(PsiFile psiFile, boolean view) {
        if (psiFile == null) {
            LogUtil.error("setRunView_error: null file");
            return;
        }
        // PSI reads are wrapped in ReadAction so the method can be called from any thread.
        if (!ReadAction.compute(psiFile::isValid)) {
            LogUtil.error("setRunView_error: invalid file");
            return;
        }

        LogUtil.info("setRunView: {}, {}", view, ReadAction.compute(psiFile::getName));
        // Only false records the file; passing true never removes a file that was added earlier,
        // and the file is recorded even if the project check below returns early.
        if (!view) {
            ApplicationContext.getRunFiles().add(psiFile);
        }

        Project project = ReadAction.compute(psiFile::getProject);
        if (project == null || project.isDisposed()) {
            LogUtil.error("setRunView_error: null or disposed project");
            return;
        }

        try {
            PsiLocation<PsiFile> location = ReadAction.compute(() -> new PsiLocation<>(psiFile));
            // Resolving the configuration may be slow, so it runs as a non-blocking read action on
            // the application executor, and the result is delivered on the UI thread in the
            // default modality. This try catches only failures raised while building and
            // submitting the action, not those raised later inside it.
            ConfigurationContext configurationContext = ConfigurationContext.createEmptyContextForLocation(location);
            ReadAction.nonBlocking(configurationContext::getConfiguration)
                    .finishOnUiThread(ModalityState.defaultModalityState(), createdSettings -> {
                        // Null when no run configuration can be produced for the file.
                        if (createdSettings == null) {
                            LogUtil.error("null_createdSettings: {}, {}", view, ReadAction.compute(psiFile::getName));
                        } else {
                            // 运行时是否聚焦
                            createdSettings.setActivateToolWindowBeforeRun(view);
                            LogUtil.info("setRunView_end: {}, {}", view, ReadAction.compute(psiFile::getName));
                        }
                    })
                    .submit(AppExecutorUtil.getAppExecutorService());
        } catch (Exception e) {
            LogUtil.error("setRunView_error", e);
        }
    }


    /**
     * 设置覆盖率窗口
     *
     * @param project project
     * @param view    是否展示
     */
    public static void setCoverageView(Project project, boolean view) {
        if (project == null) {
            LogUtil.error("setCoverageView_error: null project");
            return;
        }
        if (project.isDisposed()) {
            LogUtil.error("setCoverageView_error: disposed project");
            return;
        }

        LogUtil.info("setCoverageView: {}, {}", view, project.getName());
        try {
            // The project is recorded before the option is changed, so it stays recorded even if
            // the reflective call fails.
            ApplicationContext.getRunProjects().add(project);

            // 通过反射调用 CoverageOptionsProvider
            try {
                // The class is looked up reflectively, so a missing coverage class or method ends
                // in a logged ReflectiveOperationException rather than a linkage failure, and the
                // end message below is still logged.
                Class<?> cls = Class.forName("com.intellij.coverage.CoverageOptionsProvider");
                Object instance = cls.getMethod("getInstance", Project.class).invoke(null, project);
                if (instance != null) {
                    // Passes the view flag to the coverage options instance that getInstance
                    // returned for this project.
                    cls.getMethod("setActivateViewOnRun", boolean.class).invoke(instance, view);
                }
            } catch (ReflectiveOperationException e) {
                LogUtil.error("setActivateViewOnRun_error", e);
            }

            LogUtil.info("setCoverageView_end: {}, {}", view, project.getName());
        } catch (Exception e) {
            LogUtil.error("setCoverageView_error", e);
        }
    }
}
