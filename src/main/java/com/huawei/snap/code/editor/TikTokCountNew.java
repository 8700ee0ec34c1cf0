/*
 * Debounces automatic completion: each instance is a SwingWorker whose background thread polls
 * every 5 ms until the residence time has passed since a shared start time, and whose done step
 * then decides whether to request a completion at the caret. Start time, residence time, trigger
 * type, expected offset and the running flag are all static, so a new instance resets the timer of
 * a worker already running, and active starts a worker only when none is in the pool. done runs on
 * the Swing event thread and stops early if the caret left the recorded offset, the trigger was
 * manual, or the request is filtered as poor. Otherwise it picks a language-specific trigger-point
 * finder and hands any point to CodePromptEditorManager.
 */
package com.huawei.snap.code.editor;

import com.huawei.code.spirit.language.CppLanguageSupport;
import com.huawei.code.spirit.language.JavaLanguageSupport;
import com.huawei.code.spirit.language.PythonLanguageSupport;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codemate.codecore.preprocessing.debounce.Debounce;
import com.huawei.codemate.codecore.requestfilter.PoorRequestFilter;
import com.huawei.localcore.common.util.CommonUtil;
import com.huawei.snap.code.completions.model.CodeModeEnum;
import com.huawei.snap.code.completions.model.CodeTriggerType;
import com.huawei.snap.code.language.DefaultLanguageSupport;
import com.huawei.snap.code.ui.settings.SettingsPanel;
import com.huawei.snap.code.util.CodeGenerationUtil;
import com.huawei.snap.dotting.DottingService;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.ide.util.PropertiesComponentImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingWorker;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TikTokCountNew extends SwingWorker<Void, Integer> {

    private static final Logger log = LoggerFactory.getLogger(TikTokCountNew.class);

    /**
     * Shared by all instances; each constructor call overwrites it, restarting the wait of the
     * running worker.
     */
    private static AtomicLong startTime = new AtomicLong();

    /**
     * True while a worker is waiting; guards active against starting a second one.
     */
    private static final AtomicBoolean isInThreadPool = new AtomicBoolean(false);

    private static final AtomicBoolean isExceed = new AtomicBoolean(false);

    /**
     * Debounce delay in milliseconds, compared against now minus startTime.
     */
    private static int residenceTime;

    private Editor editor;

    private static String triggerType;

    /**
     * Caret offset captured on the event thread when scheduling; done cancels the request if the
     * caret is elsewhere.
     */
    private static int expectOffset = 0;

    public static final String ENTER_TRIGGER = CodeTriggerType.ENTER.name();

    public static final String START_STOP = CodeTriggerType.PAUSE.name();

    public static void setExpectOffset(Editor editor) {
        // Reading the caret via invokeLater records its position after pending UI events, on the
        // thread that owns the caret.
        ApplicationManager.getApplication().invokeLater(() -> {
            int offset = editor.getCaretModel().getOffset();
            expectOffset = offset;
        });
    }

    public TikTokCountNew(long startTime, Editor editor, String triggerType) {
        TikTokCountNew.startTime.set(startTime);
        this.editor = editor;
        // 设置驻留时长
        residenceTime = triggerType.equals(ENTER_TRIGGER) ? Debounce.getTimeAndProcess()
                : ((PropertiesComponentImpl) PropertiesComponent.getInstance())
                .getInt("com.huawei.code.spirit.ui.settings.SettingsPanel.residencetime", SettingsPanel.DEBOUNCE_SINGLE_DEFAULT);
        // Enter triggers take their delay from Debounce, other triggers from the stored setting;
        // the trigger type is static and also read by isEnterTrigger, getTriggerType and done.
        TikTokCountNew.triggerType = triggerType;
        setExpectOffset(editor);
    }

    /**
     * The check and execute happen under one lock so concurrent callers cannot both start a
     * worker; later calls only refresh the shared start time through their constructors.
     */
    public void active() {
        synchronized (isInThreadPool) {
            if (!isInThreadPool.get()) {
                execute();
                isInThreadPool.set(true);
            }
        }
    }

    /**
     * Example: start 1000, residence 300; at now 1250 the flag stays false, at 1305 it becomes
     * true. The 5 ms sleep throttles the polling loop, and an interrupt is only logged, so waiting
     * continues.
     */
    private void checkExceedResidenceTime() {
        long now = System.currentTimeMillis();
        long start = startTime.get();
        boolean isExceedResidenceTime = (now - start) >= residenceTime;
        isExceed.set(isExceedResidenceTime);
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            log.error("wait time failed. {}", e.getMessage());
        }
    }

    @Override
    protected Void doInBackground() {
        // 驻留超过设定时长后退出循环
        while (!isExceed.get()) {
            checkExceedResidenceTime();
        }
        // Both flags are cleared so the next active call starts a fresh worker with a fresh wait.
        isExceed.set(false);
        isInThreadPool.set(false);
        return null;
    }

    @Override
    protected void done() {
        try {
            // 编辑器不可用
            if (!CodePromptEditorManager.getInstance().isAvailable(editor)) {
                log.debug("[LocalCore][Debounce]Editor not available");
                return;
            }
            // The caret is read inside a read action, since done runs after the background wait
            // and the caret may have moved.
            int offset = ReadAction.compute(() -> editor.getCaretModel().getOffset());

            log.debug("[LocalCore][Debounce]Debounce Time End, offset is {} {}", offset, expectOffset);
            // A caret move after scheduling means the pause no longer applies at this position, so
            // no completion is requested.
            if (offset != expectOffset) {
                return;
            }
            if (triggerType.equals(ENTER_TRIGGER)) {
                // For Enter triggers, Debounce receives the whole document text up to the caret.
                Debounce.setAboveText(editor.getDocument().getText().substring(0, offset));
            }
            // A manual trigger takes precedence over this automatic one.
            if (Debounce.getTrigger()) {
                log.debug("[LocalCore][Debounce]Cancel generate because of manual trigger");
                return;
            }
            log.debug("[LocalCore][Debounce]Start to generate, Type: {}", triggerType);
            PsiFile file = ReadAction
                    .compute(() -> PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument()));
            // Editors without a PSI file get no completion.
            if (file == null) {
                return;
            }
            DottingService.getInstance(editor.getProject()).setPreprocessStartTime(System.currentTimeMillis());
            boolean proactivelyTrigger = true;
            String language = findLanguage(file);
            Optional<TriggerPoint> triggerPoint = Optional.empty();
            // Enter triggers use the configured model type; pause triggers just use the enable
            // value.
            String functionSwitch = triggerType.equals(ENTER_TRIGGER) ? getModelType() : CommonSwitchEnum.enable.value;
            PoorRequestFilter requestFilter = new PoorRequestFilter();
            // 暂停默认规则
            if (triggerType.equals(START_STOP)
                    && ReadAction.compute(() -> requestFilter.isPoorRequestByPause(editor, file))) {
                return;
            }
            // 换行默认规则
            if (triggerType.equals(ENTER_TRIGGER) &&
                    ReadAction.compute(() -> requestFilter.isPoorRequestByNewLine(editor, file))) {
                return;
            }
            // Both offsets are the character just before the caret, e.g. caret 120 gives 119 for
            // each.
            int newLineOffset = offset - 1;
            int preLineEndOffset = newLineOffset;
            // The first matching branch wins: c/c++ goes to the OHOS finder when that is
            // supported, before the C++ plugin check, and arkts, typescript and javascript are
            // handled only when CodeGenie or ArkTS support is present. Everything else, including
            // languages whose plugin is disabled, falls to the default finder.
            if (language.equals("python") && CommonUtil.hasEnablePythonPlugin()) {
                if (requestFilter.isIgnored(file, "Python.gitignore")) {
                    return;
                }
                triggerPoint = PythonLanguageSupport.getInstance().canTrigger(
                        editor, preLineEndOffset, newLineOffset, proactivelyTrigger, functionSwitch);
            } else if (language.equals("java") && CommonUtil.hasEnableJavaPlugin()) {
                if (requestFilter.isIgnored(file, "Java.gitignore")) {
                    return;
                }
                triggerPoint = JavaLanguageSupport.getInstance().canTrigger(
                        editor, preLineEndOffset, newLineOffset, proactivelyTrigger, functionSwitch);
            } else if (language.equals("go") && CommonUtil.hasEnableGoPlugin()) {
                if (requestFilter.isIgnored(file, "Go.gitignore")) {
                    return;
                }
                triggerPoint = DefaultLanguageSupport.getInstance().canTrigger(
                        editor, preLineEndOffset, newLineOffset, proactivelyTrigger, functionSwitch);
            } else if (language.equals("c/c++") && PluginInfoUtils.supportOhos()) {
                if (requestFilter.isIgnored(file, "Cpp.gitignore")) {
                    return;
                }
                triggerPoint = CodeGenerationUtil.getOhCppTriggerPoint(editor,
                        preLineEndOffset, newLineOffset, proactivelyTrigger, functionSwitch);
            } else if (language.equals("c/c++") && CommonUtil.hasEnableCppPlugin()) {
                if (requestFilter.isIgnored(file, "Cpp.gitignore")) {
                    return;
                }
                triggerPoint = CppLanguageSupport.getInstance()
                        .canTrigger(editor, preLineEndOffset, newLineOffset, proactivelyTrigger, functionSwitch);
            } else if ((PluginInfoUtils.supportCodeGenie() || PluginInfoUtils.supportArkTS()) &&
                    (language.equals("arkts") || language.equals("typescript") || language.equals("javascript"))) {
                if (requestFilter.isIgnoredByFileName(file, new String[]{".test."})) {
                    return;
                }
                triggerPoint = CodeGenerationUtil.getArkTSTriggerPoint(editor, preLineEndOffset,
                        newLineOffset, proactivelyTrigger, functionSwitch);
            } else {
                triggerPoint = DefaultLanguageSupport.getInstance().canTrigger(editor, preLineEndOffset,
                        newLineOffset, proactivelyTrigger, functionSwitch);
            }
            // Enter produces multi-line mode, any other trigger single-line mode.
            String isLine = triggerType.equals(ENTER_TRIGGER)
                    ? CodeModeEnum.MULTI_LINES.getType() : CodeModeEnum.SINGLE_LINE.getType();
            // An empty Optional means no trigger point was found, so nothing is requested.
            triggerPoint.ifPresent(point -> processBigModel(editor, point,  isLine));
        } catch (Exception e) {
            // Any exception during the decision is logged and swallowed, so a failed debounce just
            // produces no completion.
            log.error("e->", e);
        }
    }

    private static String getModelType() {
        log.info("EditorDocumentListener getModelTypeLine");
        // Falls back to the bundle default when the stored model type is null or empty.
        String modelType = PropertiesComponent.getInstance().getValue(SettingsPanel.NEWLINE);
        if (StringUtils.isEmpty(modelType)) {
            modelType = CommonBundle.message("settings.modellevel.value");
        }
        return modelType;
    }

    /**
     * The third parameter receives the line-mode string from done and shadows the static trigger
     * type; refresh, proactive trigger and accept are always false here.
     */
    private void processBigModel(Editor editor, TriggerPoint triggerPoint, String triggerType) {
        boolean refresh = false;
        boolean proactivelyTrigger = false;
        boolean whetherAccept = false;
        CodePromptEditorManager.getInstance()
                .editorModified(editor, triggerPoint, false, refresh, proactivelyTrigger, whetherAccept, triggerType);
    }

    private static String findLanguage(PsiFile file) {
        // Lower-cased display name, e.g. "Java" becomes "java", matched against the literals in
        // done.
        return file.getLanguage().getDisplayName().toLowerCase(Locale.ROOT);
    }

    public static boolean isEnterTrigger() {
        // Comparing from the constant side keeps this false, not throwing, before any instance has
        // set the trigger type.
        return ENTER_TRIGGER.equals(triggerType);
    }

    public static String getTriggerType() {
        return triggerType;
    }

}
