/*
 * Reacts to edits in the focused editor by deciding whether to request an AI code completion and
 * through which path. documentChanged runs a chain of early exits (bulk update, unavailable or
 * untrusted editor, inline chat, accept-after-generation flags, disabled settings), then hands off
 * to either the quick start-stop path or the debounce and trigger-point path. The quick path
 * reuses a recent cache hit and can be deferred: it sets the shared static needInlay flag, which a
 * later call to the public processQuickStartStop(Editor) clears. Trigger points are chosen per
 * language by getTriggerPoint and turned into a request through processBigModel.
 */
package com.huawei.snap.code.editor;

import com.huawei.code.spirit.language.CppLanguageSupport;
import com.huawei.code.spirit.language.JavaLanguageSupport;
import com.huawei.code.spirit.language.PythonLanguageSupport;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.SetConstants;
import com.huawei.codemate.codecore.preprocessing.debounce.Debounce;
import com.huawei.codemate.codecore.preprocessing.xlcache.XlContextCacheService;
import com.huawei.codemate.codecore.requestfilter.PoorRequestFilter;
import com.huawei.codemate.localcore.cache.CacheService;
import com.huawei.localcore.common.util.CommonUtil;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.code.completions.model.CodeModeEnum;
import com.huawei.snap.code.completions.model.CompletionParams;
import com.huawei.snap.code.language.DefaultLanguageSupport;
import com.huawei.snap.code.service.DevelopBehaviorService;
import com.huawei.snap.code.ui.settings.SettingsPanel;
import com.huawei.snap.code.ui.settings.SettingsUtil;
import com.huawei.snap.code.ui.settings.tree.CodeLanguageCheckTree;
import com.huawei.snap.code.util.CodeGenerationDottingUtil;
import com.huawei.snap.code.util.CodeGenerationUtil;
import com.huawei.snap.dotting.model.DottingSceneInfo;
import com.huawei.snap.nes.NextEditComponentManager;
import com.intellij.ide.DataManager;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.awt.Component;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to listen for changes in the document contents of the editor.
 */
public class EditorDocumentListener implements DocumentListener {
    private static final Logger log = LoggerFactory.getLogger(EditorDocumentListener.class);
    /**
     * Debounce time used when the "debouncetimemin" setting is absent; it is parsed as an integer
     * in isDuringDebounce.
     */
    private static final String DEFAULT_BUFFER_TIME = "75";
    /**
     * Static, so one deferred quick start-stop request is shared by every editor and listener
     * instance until processQuickStartStop(Editor) resets it.
     */
    private static boolean needInlay = false;
    /**
     * Maps each closing character to its opening partner; quotes map to themselves, so typing a
     * second quote after a first one counts as a matched pair.
     */
    private static final Map<String, String> matchPair = Map.of(")", "(",
            "]", "[",
            "}", "{",
            "'", "'",
            "\"", "\"",
            ">", "<");

    public void documentChanged(@NotNull DocumentEvent event) {
        try {
            Document document = event.getDocument();
            // Skips bulk updates, since many changes arrive at once there and none of them is a
            // single user edit.
            if (document.isInBulkUpdate()) {
                log.info("Current operation is not permitted in bulk mode.");
                return;
            }

            // Only edits in the focused editor's own document go on; changes to background
            // documents yield null here.
            Editor editor = getActiveEditor(document);
            if (editor == null || !CodePromptEditorManager.getInstance().isAvailable(editor)) {
                return;
            }
            Project project = editor.getProject();
            if (project == null) {
                return;
            }
            if (!TrustedProjects.isTrusted(project)) {
                return;
            }
            // The context cache sees every change in a trusted project, even when inline chat or
            // later checks stop completion.
            XlContextCacheService.getInstance(project).processDocumentChanged(event);
            if (InlineChatService.getInstance(project).isInlineChatShown()) {
                return;
            }

            PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
            if (file == null) {
                return;
            }

            boolean useTab = EditorApplyManager.getInstance().getUseTab();
            boolean usePanelAcceptButton = EditorApplyManager.getInstance().getUsePanelAcceptButton();
            boolean useMenuAcceptButton = EditorApplyManager.getInstance().getUseMenuAcceptButton();
            boolean scenarioGeneration = SetConstants.getInstance().getScenarioGeneration();
            boolean useNesTab = NextEditComponentManager.getInstance(project).isUseTab();
            // If any of these flags is set, the change is still recorded by DevelopBehaviorService
            // below but triggers no new completion.
            boolean isAcceptAfterGeneration = useTab || usePanelAcceptButton || useMenuAcceptButton ||
                    scenarioGeneration || useNesTab;

            DevelopBehaviorService.getInstance(project).updateDevelopBehavior(event, editor, isAcceptAfterGeneration, file);

            if (isAcceptAfterGeneration) {
                return;
            }

            // A recent cache hit short-circuits the normal path; the cached last inlay string is
            // copied for dotting before returning.
            if (quickStartStop(event, editor, file)) {
                CodeGenerationDottingUtil.setLastInlayString(CacheService.getInstance(project).getLastInlayString());
                return;
            }
            CodeGenerationDottingUtil.handleCodeCompletionFollowingDot(editor);
            // Any edit that gets this far closes the next-edit component for this editor.
            NextEditComponentManager.getInstance(project).dispose(editor);
            String language = findLanguage(file);
            // Stops if code prompting is switched off or the file's extension is not among the
            // languages enabled in the settings tree.
            if (CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance()
                    .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt")) ||
                    !SettingsUtil.checkLanguageEnable(file.getVirtualFile().getExtension(),
                            CodeLanguageCheckTree.getInstance().getStoreKey())) {
                return;
            }
            CodeGenerationDottingUtil.dottingRequest(editor, DottingSceneInfo.CHANGE_DOCUMENT.getSceneInfo());
            // Existing inlays are removed before any new trigger decision, so stale suggestions
            // never outlive an edit.
            CodePromptEditorManager.getInstance().disposeInlays(editor, true);
            String modelLevelAuto = PropertiesComponent.getInstance().getValue(SettingsPanel.MODELLEVELATUO);
            // An empty stored setting falls back to the bundle default, so equals below never sees
            // null.
            if (StringUtils.isEmpty(modelLevelAuto)) {
                modelLevelAuto = CommonBundle.message("settings.modellevel.value");
            }
            // With the auto model level enabled, a single typed character goes to the start-stop
            // timer instead of the newline path.
            if (modelLevelAuto.equals(CommonSwitchEnum.enable.value) && startStopTrigger(event, editor)) {
                return;
            }
            if (noTriggerCondition(event, editor, language)) {
                return;
            }

            // For "\n    " inserted at offset 100 with new length 5, preLineEndOffset is 100 and
            // newLineOffset is 104, the last inserted character.
            int preLineEndOffset = event.getOffset();
            int newLineOffset = event.getOffset() + event.getNewLength() - 1;
            SDKCompletionManager.getInstance().setCheck(false);
            Optional<TriggerPoint> triggerPoint = Optional.empty();
            String newlineSwitch = getModelType();

            if (isDuringDebounce(event, editor)) {
                return;
            }

            PoorRequestFilter requestFilter = new PoorRequestFilter();
            triggerPoint = getTriggerPoint(editor, file, language, preLineEndOffset,
                    newLineOffset, newlineSwitch, requestFilter);

            // Guards against a null result from the language support calls, as the method is
            // marked @Nullable.
            if (triggerPoint == null) {
                return;
            }

            triggerPoint.ifPresent(point -> processBigModel(editor, point));
        } catch (Exception e) {
            log.error("Add LSP Server Definition error.", e);
        }
    }

    /**
     * Picks the trigger logic from the lower-case language name and which plugin or platform
     * variant is enabled. Branch order matters: the OHOS C/C++ branch is tested before the generic
     * C++ plugin branch, so it wins when both apply. Files matched by the language's ignore list,
     * or ArkTS/TypeScript/JavaScript names containing ".test.", yield an empty Optional, meaning
     * no completion; any other language falls back to DefaultLanguageSupport.
     */
    @Nullable
    private static Optional<TriggerPoint> getTriggerPoint(Editor editor, PsiFile file, String language, int preLineEndOffset, int newLineOffset, String newlineSwitch, PoorRequestFilter requestFilter) throws IOException {
        Optional<TriggerPoint> triggerPoint;
        if (language.equals("python") && CommonUtil.hasEnablePythonPlugin()) {
            if (requestFilter.isIgnored(file, "Python.gitignore")) {
                return Optional.empty();
            }
            triggerPoint = PythonLanguageSupport.getInstance().canTrigger(editor, preLineEndOffset, newLineOffset, false, newlineSwitch);
        } else if (language.equals("java") && CommonUtil.hasEnableJavaPlugin()) {
            if (requestFilter.isIgnored(file, "Java.gitignore")) {
                return Optional.empty();
            }
            triggerPoint = JavaLanguageSupport.getInstance().canTrigger(editor, preLineEndOffset, newLineOffset, false, newlineSwitch);
        } else if (language.equals("go") && CommonUtil.hasEnableGoPlugin()) {
            if (requestFilter.isIgnored(file, "Go.gitignore")) {
                return Optional.empty();
            }
            triggerPoint = DefaultLanguageSupport.getInstance().canTrigger(editor, preLineEndOffset, newLineOffset, false, newlineSwitch);
        } else if (language.equals("c/c++") && PluginInfoUtils.supportOhos()) {
            if (requestFilter.isIgnored(file, "Cpp.gitignore")) {
                return Optional.empty();
            }
            triggerPoint = CodeGenerationUtil.getOhCppTriggerPoint(editor, preLineEndOffset, newLineOffset, false, newlineSwitch);
        } else if (language.equals("c/c++") && CommonUtil.hasEnableCppPlugin()) {
            if (requestFilter.isIgnored(file, "Cpp.gitignore")) {
                return Optional.empty();
            }
            triggerPoint = CppLanguageSupport.getInstance().canTrigger(editor, preLineEndOffset, newLineOffset, false, newlineSwitch);
        } else if ((PluginInfoUtils.supportCodeGenie() || PluginInfoUtils.supportArkTS()) && (language.equals("arkts") || language.equals("typescript") || language.equals("javascript"))) {
            if (requestFilter.isIgnoredByFileName(file, new String[]{".test."})) {
                return Optional.empty();
            }
            triggerPoint = CodeGenerationUtil.getArkTSTriggerPoint(editor, preLineEndOffset, newLineOffset, false, newlineSwitch);
        } else {
            triggerPoint = DefaultLanguageSupport.getInstance().canTrigger(editor, preLineEndOffset, newLineOffset, false, newlineSwitch);
        }
        return triggerPoint;
    }

    /**
     * Reads the newline model setting, defaulting to the same bundle value as the model level; the
     * result is passed to canTrigger as newlineSwitch.
     */
    private static String getModelType() {
        String modelType = PropertiesComponent.getInstance().getValue(SettingsPanel.NEWLINE);
        if (StringUtils.isEmpty(modelType)) {
            modelType = CommonBundle.message("settings.modellevel.value");
        }
        return modelType;
    }

    /**
     * Returns the lower-case display name of the file's language.
     *
     * @param file the file
     * @return String
     */
    private static String findLanguage(PsiFile file) {
        return file.getLanguage().getDisplayName().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns true for a single inserted character that is not a newline, a tab, or the platform's
     * completion placeholder text, after starting a START_STOP timer and clearing the debounce
     * trigger flag.
     */
    private boolean startStopTrigger(DocumentEvent event, Editor editor) {
        if (event.getNewLength() == 1) {
            if (!event.getNewFragment().toString().startsWith("\n") && !event.getNewFragment().toString().startsWith("\t") &&
                    !event.getNewFragment().toString().equals("IntellijIdeaRulezzz ")) {
                TikTokCountNew tikTokCountNew = new TikTokCountNew(new Date().getTime(), editor, TikTokCountNew.START_STOP);
                tikTokCountNew.active();
                Debounce.setTrigger(false);
                log.debug("[LocalCore][Debounce][startStop]Prepare to line generate, Context: {}",
                        event.getNewFragment());
                return true;
            }
        }
        return false;
    }

    /**
     * offset is the end of the inserted text, so aboveText holds everything up to and including
     * the edit. On a cache hit, the request runs now if the caret sits at that end; otherwise
     * needInlay defers it. Either way true tells documentChanged to stop.
     */
    private boolean quickStartStop(DocumentEvent event, Editor editor, PsiFile file) {
        int offset = event.getOffset() + event.getNewFragment().toString().length();
        if (!event.getNewFragment().toString().equals("IntellijIdeaRulezzz ")) {
            // The paired-character case is tested first, because its cache key is the text before
            // the edit rather than after it.
            if (quickStartStopMatchPairCase(event, editor, file)) {
                return true;
            }
            String aboveText = editor.getDocument().getText().substring(0, offset);
            if (CacheService.getInstance(editor.getProject()).queryRecentCache(aboveText)) {
                if (offset == editor.getCaretModel().getOffset()) {
                    processQuickStartStop(editor, file);
                } else {
                    needInlay = true;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a closing character typed right after its opener, for example ")" typed at offset 4
     * in "foo(": aboveText is "foo(", which ends with "(", so the cache is queried with "foo(".
     */
    private boolean quickStartStopMatchPairCase(DocumentEvent event, Editor editor, PsiFile file) {
        String changedText = event.getNewFragment().toString();
        if (matchPair.containsKey(changedText)) {
            String pairText = matchPair.get(changedText);
            int offset = event.getOffset();
            String aboveText = editor.getDocument().getText().substring(0, offset);
            if (aboveText.endsWith(pairText)) {
                if (CacheService.getInstance(editor.getProject()).queryRecentCache(aboveText)) {
                    // Deferred with invokeLater so it runs after the current document change
                    // completes, when the caret offset reflects the edit.
                    ApplicationManager.getApplication().invokeLater(() -> processQuickStartStop(editor, file));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works from the caret rather than the event, so it stays correct when invoked later. With the
     * caret at 50, the cache key is text[0..50) and both offsets are 49. The cache is queried
     * again because the document may have changed since the deferral.
     */
    private static void processQuickStartStop(Editor editor, PsiFile file) {
        try {
            String language = findLanguage(file);
            int newLineOffset = editor.getCaretModel().getOffset() - 1;
            int preLineEndOffset = newLineOffset;
            String aboveText = editor.getDocument().getText().substring(0, newLineOffset + 1);
            if (!CacheService.getInstance(editor.getProject()).queryRecentCache(aboveText)) {
                return;
            }
            SDKCompletionManager.getInstance().setCheck(false);
            Optional<TriggerPoint> triggerPoint = Optional.empty();
            PoorRequestFilter requestFilter = new PoorRequestFilter();
            // Passes "true" as newlineSwitch instead of reading the setting as the normal path
            // does.
            triggerPoint = getTriggerPoint(editor, file, language, preLineEndOffset, newLineOffset, "true", requestFilter);

            if (triggerPoint == null) {
                return;
            }
            //强制清除
            CacheService.setQuickTrigger(false);
            CodePromptEditorManager.getInstance().disposeInlays(editor, true);
            // The quick-trigger flag stays on while the request below is issued and is turned off
            // later on the UI thread in the finally block, even if building the request fails.
            CacheService.setQuickTrigger(true);
            try {
                CompletionParams params = CompletionParams.builder()
                        .force(false).refresh(true)
                        .proactivelyTrigger(false)
                        .whetherAccept(false)
                        .triggerType(CacheService.getInstance(editor.getProject()).getLastTriggerType())
                        .build();
                triggerPoint.ifPresent(point -> processBigModel(editor, point, params));
            } catch (Exception e) {
                log.info("[QuickStartStop] error ==> {}", e);
            } finally {
                ApplicationManager.getApplication().invokeLater(() -> CacheService.setQuickTrigger(false));
            }
        } catch (IOException e) {
            log.error("[LocalCore][Cache]Process quick start stop error", e);
        }
    }

    /**
     * Entry point for a deferred quick start-stop: clears needInlay first, then does nothing if
     * the document has no PsiFile.
     */
    public static void processQuickStartStop(Editor editor) {
        needInlay = false;
        Project project = editor.getProject();
        Document document = editor.getDocument();
        PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
        if (file != null) {
            processQuickStartStop(editor, file);
        }
    }

    /**
     * Every insertion starting with a newline is consumed here: the debounce time is reset from
     * settings and an ENTER_TRIGGER timer is started, then true is returned. A non-numeric setting
     * is only logged, so the timer does not start, but the trigger flag is still cleared and true
     * is still returned.
     */
    private boolean isDuringDebounce(DocumentEvent event, Editor editor) {
        String changeText = event.getNewFragment().toString();
        if (changeText.startsWith("\n")) {
            String debounceTimeMin = PropertiesComponent.getInstance()
                    .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.debouncetimemin");
            if (debounceTimeMin == null) {
                debounceTimeMin = DEFAULT_BUFFER_TIME;
            }
            try {
                Debounce.updateDebounceTime(Integer.parseInt(debounceTimeMin));
                TikTokCountNew tikTokCountNew = new TikTokCountNew(new Date().getTime(), editor, TikTokCountNew.ENTER_TRIGGER);
                tikTokCountNew.active();
            } catch (NumberFormatException e) {
                log.error("[LocalCore][Debounce]Debounce time is not a number: {}", debounceTimeMin);
            }
            Debounce.setTrigger(false);
            log.debug("[LocalCore][Debounce]Prepare to line generate, Context: {}",
                    event.getNewFragment());
            return true;
        }
        return false;
    }

    /**
     * Returns true (do not trigger) unless every condition holds: a non-empty insertion that is
     * not the completion placeholder, starts with a newline, replaces nothing, adds no more than
     * two newlines, happens in a main editor (or in unit-test mode) with a known language, and has
     * the caret at the change offset.
     */
    public static boolean noTriggerCondition(DocumentEvent event,
                                             Editor editor, String languageSupport) {
        if (event.getNewLength() < 1) {
            return true;
        }
        if (event.getNewFragment().toString().equals("IntellijIdeaRulezzz ")) {
            return true;
        }
        if (!event.getNewFragment().toString().startsWith("\n")) {
            return true;
        }
        // Rejects edits that shrink the text, for example replacing three characters with one.
        if (event.getOldLength() > event.getNewLength()) {
            return true;
        }
        if (!editor.getEditorKind().equals(EditorKind.MAIN_EDITOR)
                && !ApplicationManager.getApplication().isUnitTestMode()) {
            return true;
        }
        if (languageSupport == null) {
            return true;
        }
        String oldString = event.getOldFragment().toString();
        if (!oldString.equals("")) {
            return true;
        }
        Integer count = countString(event.getNewFragment().toString(), "\n");
        // Text such as "\n\n\n" (three newlines) counts as a paste rather than typing and is
        // ignored.
        if (count > 2) {
            return true;
        }
        if (checkRightPosition(event, editor)) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the caret is away from the offset of the change.
     *
     * @param event the document event
     * @param editor the editor
     * @return boolean true if the caret offset differs from the change offset
     */
    public static boolean checkRightPosition(DocumentEvent event, Editor editor) {
        // For a change at 100 with the caret at 105, this returns true and the trigger is
        // suppressed.
        int nowOffset = editor.getCaretModel().getOffset();
        int changeOffset = event.getOffset();
        return !(nowOffset == changeOffset);
    }

    private static void processBigModel(Editor editor, TriggerPoint triggerPoint, CompletionParams params) {
        log.info("begin processBigModel");
        CodePromptEditorManager.getInstance().editorModified(editor, triggerPoint, params.isForce(), params.isRefresh(),
                params.isProactivelyTrigger(), params.isWhetherAccept(), params.getTriggerType());
    }

    /**
     * Default parameters for an edit-driven request: no forcing or refresh, multi-line mode.
     */
    private void processBigModel(Editor editor, TriggerPoint triggerPoint) {
        CompletionParams params = CompletionParams.builder()
                .force(false).refresh(false)
                .proactivelyTrigger(false)
                .whetherAccept(false)
                .triggerType(CodeModeEnum.MULTI_LINES.getType())
                .build();
        processBigModel(editor, triggerPoint, params);
    }

    /**
     * Counts how often value occurs in str.
     *
     * @param str the text to search
     * @param value the text to count
     * @return Integer
     */
    public static Integer countString(String str, String value) {
        // Each hit drops text through one character past the match start, so a multi-character
        // value can be counted in overlapping positions. For "\n  \n" and "\n", the string is cut
        // to "  \n" and then to "", giving 2.
        int count = 0;
        while (str.contains(value)) {
            str = str.substring(str.indexOf(value) + 1, str.length());
            count++;
        }
        return count;
    }


    @Nullable
    private static Editor getActiveEditor(@NotNull Document document) {
        // Focus and data-context lookups are only done on the event dispatch thread; from any
        // other thread no editor is returned.
        if (!ApplicationManager.getApplication().isDispatchThread()) {
            return null;
        }
        Component component = IdeFocusManager.getGlobalInstance().getFocusOwner();
        DataContext EditorContext = DataManager.getInstance().getDataContext(component);
        Editor editor = ApplicationManager.getApplication().isDisposed() ? null : CommonDataKeys.EDITOR.getData(EditorContext);
        // The focused editor may show a different document than the one that changed; identity
        // comparison rejects it.
        if (editor != null && editor.getDocument() != document) {
            editor = null;
        }
        return editor;
    }

    /**
     * Reports whether a quick start-stop request was deferred because the caret was not at the end
     * of the edit.
     */
    public static boolean isNeedInlay() {
        return needInlay;
    }
}
