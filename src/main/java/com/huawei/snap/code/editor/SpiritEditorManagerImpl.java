/*
 * Drives inline code-generation suggestions in an IDE editor. It gates requests on login, settings
 * and editor state, shows a waiting placeholder, debounces the model request, renders returned
 * completions as inlays under a tips bar, and writes an accepted completion into the document.
 * editorModified either rebuilds completions from the recent cache or stores the request as the
 * editor's processing request and queues it; the background subscriber then hands the last
 * completion to showWindowBar on the event thread. EditorStatusService holds the results and
 * processing request shared by rendering and applyCompletion, while KEY_PROCESSING and
 * TipEditorLinePainter.isCompleting track disposal and progress.
 */
package com.huawei.snap.code.editor;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.decorations.TipEditorLinePainter;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.request.RequestId;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codemate.codecore.preprocessing.debounce.Debounce;
import com.huawei.codemate.localcore.cache.CacheItem;
import com.huawei.codemate.localcore.cache.CacheService;
import com.huawei.codemate.localcore.cache.CacheTools;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.code.completions.BigmodelPromptCompletionService;
import com.huawei.snap.code.completions.EditorInlayUtil;
import com.huawei.snap.code.completions.EditorRequest;
import com.huawei.snap.code.completions.InlayMessage;
import com.huawei.snap.code.completions.PromptCompletionType;
import com.huawei.snap.code.completions.ReformatCompletion;
import com.huawei.snap.code.completions.SpiritCompletionService;
import com.huawei.snap.code.completions.SpiritEditorInlay;
import com.huawei.snap.code.completions.exception.OperationalException;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.huawei.snap.code.ui.settings.EnableXlContextEnum;
import com.huawei.snap.code.ui.settings.SettingsPanel;
import com.huawei.snap.code.ui.settings.SettingsUtil;
import com.huawei.snap.code.util.AutoAddImportsUtil;
import com.huawei.snap.code.util.CodeGenerationDottingUtil;
import com.huawei.snap.code.util.CodeGenerationUtil;
import com.huawei.snap.code.util.EditorRequestUtil;
import com.huawei.snap.code.util.ScheduledDotting;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.snap.dotting.model.CacheItemWithDotting;
import com.huawei.snap.dotting.model.CodeDottingStatusType;
import com.huawei.snap.dotting.model.DottingSceneInfo;
import com.huawei.snap.dotting.model.InsertType;
import com.huawei.snap.dotting.model.VoteAnswerData;
import com.huawei.snap.nes.NextEditComponentManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.injected.editor.EditorWindow;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.FoldRegion;
import com.intellij.openapi.editor.FoldingModel;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.KeyWithDefaultValue;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.Alarm;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.concurrency.annotations.RequiresEdt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Flow;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spirit editor manager impl
 *
 */
public class SpiritEditorManagerImpl implements CodePromptEditorManager {
    private static final Logger log = LoggerFactory.getLogger(SpiritEditorManagerImpl.class);

    /**
     * Per-editor re-entry flag read by isProcessing and set by wrapProcessing. It is created with
     * a default of false, so an editor that never ran a disposal reads as not processing, and
     * clearing it to null returns it to that default.
     */
    private static final Key<Boolean> KEY_PROCESSING
        = KeyWithDefaultValue.create("copilot.processing", false);

    /**
     * Debounce delay for queueCompletionRequest. Each new request cancels the pending one, so only
     * a request that survives 75 ms without a newer edit reaches the model service.
     */
    private static final int REQUEST_DELAY_MILLIS = 75;

    /**
     * Runs queued completion requests on a pooled background thread. It is built with this manager
     * as its parent disposable, so it is released together with the manager.
     */
    private final Alarm requestAlarm;

    private boolean showInlay = true;

    public SpiritEditorManagerImpl() {
        requestAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
    }

    /**
     * Is available
     *
     * @param editor editor
     * @return boolean
     */
    @Override
    @RequiresEdt
    public boolean isAvailable(@NotNull Editor editor) {
        // An editor qualifies only when it accepts edits, spans multiple lines and is still alive;
        // viewers, single-line fields and disposed editors never get completion inlays.
        boolean editorModelCondition = !editor.isViewer() && !editor.isOneLineMode()
                && !editor.isDisposed();
        // Editors that are not EditorEx pass this check; an EditorEx passes only when it is not
        // embedded in a dialog wrapper.
        boolean editorWindowCondition = !(editor instanceof EditorEx) || !((EditorEx) editor)
                .isEmbeddedIntoDialogWrapper();
        // Injected-language editor windows are excluded too, so this manager never works on an
        // injected-fragment editor.
        return editorModelCondition && editorWindowCondition && !(editor instanceof EditorWindow);
    }

    /**
     * Get the request id at the current cursor position if it exists.
     *
     * @param editor The current editor
     * @return The request id. Returns an empty string if the request id does not exist.
     */
    public static String getRequestId(@NotNull Editor editor) {
        // Is a request result for the current cursor position present?
        Optional<EditorRequestResult> requestResultOpt = EditorStatusService.getInstance()
                .getRequestResult(editor);
        // When no result is stored for this editor, for example before any completion arrived, the
        // empty string is returned rather than null.
        if (requestResultOpt.isEmpty()) {
            return "";
        }
        EditorRequestResult editorRequestResult = requestResultOpt.get();
        // The id comes from the solution currently selected in the result, so switching between
        // alternative completions changes the returned id.
        ReformatCompletion currentSolution = editorRequestResult.getCurrentSolution();
        return currentSolution.getRequestId();
    }

    /**
     * Count completion inlays
     *
     * @param editor      editor
     * @param searchRange searchRange
     * @return long
     */
    @Override
    public long countCompletionInlays(@NotNull Editor editor, @NotNull TextRange searchRange) {
        // Unavailable editors report zero without their inlay model being inspected.
        if (!isAvailable(editor)) {
            return 0;
        }
        long totalCount = 0L;

        int startOffset = searchRange.getStartOffset();
        int endOffset = searchRange.getEndOffset();
        InlayModel inlayModel = editor.getInlayModel();
        // Block, after-line-end and inline inlays are queried separately and summed. Only those
        // whose renderer is a PromptInlayRenderer count, so inlays from other sources in the same
        // range are ignored.
        totalCount += inlayModel.getBlockElementsInRange(startOffset, endOffset).stream()
                .filter(inlay -> inlay.getRenderer() instanceof PromptInlayRenderer)
                .count();
        totalCount += inlayModel.getAfterLineEndElementsInRange(startOffset, endOffset).stream()
                .filter(inlay -> inlay.getRenderer() instanceof PromptInlayRenderer)
                .count();
        totalCount += inlayModel.getInlineElementsInRange(startOffset, endOffset).stream()
                .filter(inlay -> inlay.getRenderer() instanceof PromptInlayRenderer)
                .count();
        return totalCount;
    }

    /**
     * Apply completion
     *
     * @param project project
     * @param editor  editor
     */
    @Override
    public void applyCompletion(@NotNull Project project, @NotNull Editor editor) {
        // The tab-accept flag is raised before any check, so it stays set even when no stored
        // result exists and the method returns early.
        CodeGenerationDottingUtil.setIsTabAccept(true);
        Optional<EditorRequestResult> requestResultOpt = EditorStatusService.getInstance().getRequestResult(editor);
        if (requestResultOpt.isEmpty()) {
            return;
        }
        // This request text is later passed to getApplyContext to build the context that is stored
        // in the L2 cache.
        String content = requestResultOpt.get().getRequest().getNewContent();

        // Get and check data
        EditorRequestResult editorRequestResult = requestResultOpt.get();
        EditorRequest request = editorRequestResult.getRequest();
        ReformatCompletion currentSolution = editorRequestResult.getCurrentSolution();
        // A result without a selected solution has nothing to insert, so the document is left
        // untouched.
        if (currentSolution == null) {
            return;
        }

        // Called before the write command, so import handling for the request's file is switched
        // on before the completion text lands.
        AutoAddImportsUtil.enableImportsOnTheFly(request.getFile());
        // Apply the completion inside a write command
        WriteCommandAction.runWriteCommandAction(project, () -> {
            // Apply completion
            Document document = editor.getDocument();
            String context = currentSolution.getApplyContext(content);
            String requestId = currentSolution.getRequestId();
            currentSolution.getTaskId();
            log.info("TAB applyCompletion");
            // Whether this request was served from the cache is read from the static map keyed by
            // request id. It is reported twice: here as the request phase, and after acceptance as
            // the resolved phase.
            boolean isCachedRequest = BigmodelPromptCompletionService.requestCachedMap.get(requestId);
            CodeGenerationDottingUtil.otGenerateApproval(project, "request", isCachedRequest,
                    null, null);
            // Message indexes are relative to the caret offset at the moment of acceptance.
            // endOffset starts at that caret and accumulates the inserted lengths to find where
            // the caret should end.
            int startOffset = editor.getCaretModel().getOffset();
            int endOffset = startOffset;
            // Messages are inserted from last to first, which keeps the caret-relative indexes of
            // earlier messages valid, because each insertion lands at or after the positions still
            // to be filled. Example: caret 100, inline "foo" at index 0 and block ["a","b"] at
            // index 3. "\na\nb" goes in at 103, then "foo" at 100, and endOffset becomes 100 + 4 +
            // 3 + 3 = 110, the end of the shifted block.
            List<InlayMessage> messages = currentSolution.getInlayMessages();
            // Apply insert actions in reverse order
            for (int i = messages.size() - 1; i >= 0; i--) {
                InlayMessage message = messages.get(i);
                String text = String.join("\n", message.getText());
                // Non-empty block text gets a leading newline so it starts on its own line below
                // the anchor. That extra character is counted in endOffset.
                if (message.getType() == PromptCompletionType.BLOCK && message.getText().size() != 0) {
                    text = "\n" + text;
                }
                document.replaceString(startOffset + message.getIndex(), startOffset + message.getIndex(), text);
                endOffset += text.length();
            }
            // Endpoint offset
            endOffset += messages.get(messages.size() - 1).getIndex();
            // The last message's index was added just above because that message's text begins
            // that far past the caret. This places the caret at the end of all inserted text,
            // which is then scrolled into view.
            editor.getCaretModel().moveToOffset(endOffset);
            editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
            final PsiFile psiFile = request.getFile();
            // Auto-format runs only when the next-edit component does not take over this editor,
            // the IDE is IDEA, and the auto-reformat setting equals the enabled value. It
            // reformats the range from the old caret to the new caret end.
            if (!NextEditComponentManager.getInstance(project).init(editor)) {
                boolean useAutoFormat = Boolean.valueOf(PluginInfoUtils.isIDEAVersion())
                        && CommonSwitchEnum.enable.value.equals(
                        PropertiesComponent.getInstance()
                                .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.enableautoreformatafter"));
                if (useAutoFormat) {
                    formatCode(project, psiFile, startOffset, endOffset);
                }
            }
            // Update the cache
            String language = EditorRequestUtil.getLanguage(request);
            // The accepted context is cached together with the prompt's above and following text,
            // keyed by the recent words of the above text and the trigger type.
            CacheItem cacheItem = new CacheItemWithDotting(
                    currentSolution.getRequestId(),
                    context,
                    language,
                    currentSolution.getChatSessionId(),
                    request.getAboveText(),
                    request.getFollowingText(),
                    currentSolution.getExtensionId(),
                    currentSolution.getExtensionVersion(),
                    currentSolution.getRequestInfo());
            CacheService.insertL2Cache(CacheTools.getRecentWords(request.getAboveText()), cacheItem, request.getTriggerType());
            // Clean the recent cache
            CacheService.getInstance(project).cleanRecentCache();
            if (Debounce.checkEqual(request.getAboveText())) {
                Debounce.acceptGenerate();
            }
            // The scheduled upload runs on the common pool instead of inside the write command. It
            // runs only when the bundle switch reads exactly "true".
            if (CommonBundle.message("scheduled.upload.switch").equals("true")) {
                CompletableFuture.runAsync(() -> ScheduledDotting.handleScheduledDotting(
                        project,
                        requestId,
                        currentSolution.getFilePath(),
                        currentSolution.getAcceptLines()
                ));
            }
            // Code Generation accepted data dotting
            CodeGenerationDottingUtil.dottingRequest(editor, DottingSceneInfo.TAB_ACCEPT.getSceneInfo());

            // In extension develop mode the method stops here. Insertion, cache update and scene
            // dotting have already happened, but no accept, vote, approval or telemetry records
            // are sent.
            if (DottingService.getInstance(project).isCodeExtensionDevelopMode()) {
                return;
            }
            // Accept telemetry uses the snippet of the last shown cache item, not the inserted
            // context. Its line count is a string that is parsed to an int for the vote and
            // approval records, so it must hold a plain integer.
            String generatedSnippet = CacheService.getInstance(project).getLastShowItem().getGeneratedSnippet();
            String generatedLines = DottingUtil.getContentLine(generatedSnippet);
            JSONObject extraParams = new JSONObject();
            extraParams.put("insertType", InsertType.ALL);
            // Dotting service
            AcceptInfo acceptInfo = AcceptInfo.builder()
                    .requestId(requestId)
                    .acceptType(AcceptType.INSERT.name())
                    .acceptContent(generatedSnippet)
                    .acceptLines(generatedLines)
                    .sessionId(currentSolution.getChatSessionId())
                    .extraParams(extraParams.toJSONString())
                    .build();
            DottingService.getInstance(project).dotAccept(acceptInfo);

            // The vote record reports a full acceptance, so the accepted and total counts are
            // equal for both lines and characters.
            VoteAnswerData dotMessage = new VoteAnswerData();
            dotMessage.setResponseId(requestId);
            dotMessage.setChatId(CacheService.getInstance(project).getLastShowItem().getChatSessionId());
            dotMessage.setRating(CodeDottingStatusType.FULLY_ACCEPT.getType());
            dotMessage.setAcceptLines(Integer.parseInt(generatedLines));
            dotMessage.setTotalLines(Integer.parseInt(generatedLines));
            dotMessage.setTotalCharacters(generatedSnippet.length());
            dotMessage.setAcceptedCharacters(generatedSnippet.length());
            dotMessage.setTaskEvent(CodeDottingStatusType.FULLY_ACCEPT.getCode(), generatedSnippet);
            dotMessage.setFilePath(FileUtil.getRelativeFilePath(project));
            DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);
            CodeGenerationDottingUtil.otGenerateApproval(project, "resolved", isCachedRequest,
                    "approved", Integer.parseInt(generatedLines));
            CodeHubTelemetryAcceptService.getInstance(project).addAcceptContent(requestId, generatedSnippet,
                    psiFile.getVirtualFile(),null);
            // Alternative solutions of the same request that were not chosen are reported as
            // ignored.
            List<ReformatCompletion> otherSolution = CodeGenerationDottingUtil.getOtherSolution(editor, requestId);
            CodeGenerationDottingUtil.dotOtherIgnore(otherSolution, project);
        });
    }

    /**
     * Format the code inserted
     *
     * @param project project
     * @return void
     */
    private void formatCode(
            @NotNull Project project, EditorRequest request, int startOffset, int endOffset) {
        PsiFile psiFile = request.getFile();
        CodeStyleManager.getInstance(project).reformatText(psiFile, startOffset, endOffset);
    }

    /**
     * Reformats only the offsets from the insertion start to the final caret, leaving the rest of
     * the file as it was.
     */
    private void formatCode(
            @NotNull Project project, PsiFile psiFile, int startOffset, int endOffset) {
        CodeStyleManager.getInstance(project).reformatText(psiFile, startOffset, endOffset);
    }

    /**
     * Dispose inlays
     *
     * @param editor                 editor
     * @param clearProcessingRequest clearProcessingRequest
     * @return void
     */
    @Override
    @RequiresEdt
    public void disposeInlays(@NotNull Editor editor, boolean clearProcessingRequest) {
        log.debug("[disposeInlays] start to dispose inlays.");
        // Editors that are unavailable, or whose disposal is already in progress, are skipped. The
        // same flag is checked again inside wrapProcessing.
        if (!isAvailable(editor) || isProcessing(editor)) {
            return;
        }
        log.debug("[disposeInlays] start to wrap processing.");
        // Every prompt inlay of the whole document is collected, then disposed under the
        // processing flag, so a nested disposeInlays call made meanwhile returns at once.
        wrapProcessing(
                editor, () ->
                        disposeInlays(collectInlays(editor, 0, editor.getDocument().getTextLength()), clearProcessingRequest));
    }

    /**
     * Determine newlineCharacter
     * @return boolean
     */
    public boolean determineNewlineCharacter(String context) {
        // Returns true when the only whitespace that trim removes is a run of leading spaces,
        // meaning no trailing whitespace and no leading tabs or newlines. Examples: "  a" gives 2
        // leading spaces and a trim difference of 2, so true; "  a " gives 2 against 3, so false;
        // "\ta" gives 0 against 1, so false.
        int whiteSpaceCount = 0;
        for (int i = 0; i < context.length(); i++) {
            String str = context.substring(i, i+1);
            if (str.equals(" ")) {
                whiteSpaceCount++;
                continue;
            }
            break;
        }

        int diff = context.length() - context.trim().length();
        return whiteSpaceCount == diff;
    }

    /**
     * Dispose inlays
     *
     * @param editor                 editor
     * @param clearProcessingRequest clearProcessingRequest
     * @return void
     */
    public void disposeInlays(@NotNull Editor editor, boolean clearProcessingRequest, int endOffSet) {
        // Works like the whole-document variant, but only inlays in the range from offset 0 to
        // endOffSet are collected and disposed.
        log.debug("[disposeInlays] start to dispose inlays.");
        if (!isAvailable(editor) || isProcessing(editor)) {
            return;
        }
        log.debug("[disposeInlays] start to wrap processing.");
        wrapProcessing(
                editor, () -> disposeInlays(collectInlays(editor, 0, endOffSet), clearProcessingRequest));
    }

    /**
     * Called by the main editor
     *
     * @param editor
     * @param point
     * @param force
     * @param refresh
     * @param triggerType trigger type
     */
    @Override
    @RequiresEdt
    public void editorModified(@NotNull Editor editor, TriggerPoint point, boolean force, boolean refresh,
            boolean proactivelyTrigger, boolean whetherAccept, String triggerType) {
        log.info("[Entry] editorModified request entered.");

        // Without login nothing is requested. A user-triggered request shows the login tip
        // directly, while an automatic one shows the closable login notification only when the
        // persisted shouldTip flag is set.
        if (!LoginService.getInstance().isLogin()) {
            if (proactivelyTrigger) {
                LoginStatusChangedHandler.showLoginTip(editor.getProject());
            } else {
                if (CodeElfPersistentState.getInstance().shouldTip) {
                    NotificationAction action = LoginStatusChangedHandler.getNotificationAction(
                            editor.getProject(), I18nBundle.message("login.quick.title"));
                    LoginService.getInstance().showLoginTipListWithClose(editor.getProject(), I18nBundle.message(
                            "login.chat.tip.info", PluginInfoUtils.getPluginName()), action);
                }
            }
            return;
        }

        // 若智能补全只有代码生成，并且未开启补全，则走厂商原生的补全
        if (!Boolean.parseBoolean(
                PropertiesComponent.getInstance()
                        .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenEnableSwitch"))) {
            // When the code-generation switch is not on, the IDE's own completion takes priority.
            // If SDKCompletionManager reports one and the cache holds no inlay item, this request
            // is dropped.
            if (SDKCompletionManager.getInstance().getCheck()
                    && CacheService.getInstance(editor.getProject()).getInlayItem() == null) {
                log.info("[Code Generation] Conflict with IDE's completion");
                return;
            }
        }

        Project project = editor.getProject();
        // Without a project no request is made. A refresh still publishes the finished event, as
        // every refresh exit path in this flow does.
        if (project == null) {
            if (refresh) {
                CodeGenerationUtil.publishCodeGenerationFinished();
            }
            return;
        }

        Debounce.setTrigger(true);
        // Multi-caret editing gets no completion; note the debounce trigger has already been set
        // when this returns.
        if (editor.getCaretModel().getCaretCount() > 1) {
            return;
        }

        boolean isRemoteCodeSnippetSearchEnabled = SettingsUtil.isRetrievalInOpenSourceEnabled();
        boolean isRetrievalOnlyEnabled = Boolean.valueOf(PropertiesComponent.getInstance().getValue(
                "com.huawei.code.spirit.ui.settings.SettingsPanel.queryKnowledgeOnlySwitch"));
        // Local project retrieval switch
        boolean isLocalCodeSnippetSearchEnabled = CommonSwitchEnum.enable.value.equals(
                PropertiesComponent.getInstance()
                        .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.localProjectRetrieval"));

        // Code fix and auto format are always passed as false to the request created on this path.
        boolean useCodeFix = false;
        boolean useAutoFormat = false;

        // Collect the enabled context extraction types
        List<String> xlContextExtractionParas = new ArrayList<>();
        // Each context type whose setting equals the enabled value is passed on by its key with
        // the common prefix removed. For example, a key ending in ".enableX" contributes "X".
        for (String propertyKey : SettingsPanel.xlContextTypeKeys) {
            if (EnableXlContextEnum.enable.value.equals(
                    PropertiesComponent.getInstance().getValue(propertyKey))) {
                // Strip the key prefix, keeping the context type name
                xlContextExtractionParas.add(propertyKey.replaceFirst(
                        "com.huawei.code.spirit.ui.settings.SettingsPanel.enable", ""));
            }
        }

        EditorRequest request = SpiritCompletionService.create(editor, point.getPreLineEndOffset(), point.getNewLineOffset(),
                point.getDocComment(), point.getMethodSignature(), point.getWhiteSpaceBeforeMethod(),
                point.getRetrievedContext(), proactivelyTrigger, point.getMode(), point.getAboveText(),
                point.getFollowingText(), "", isRemoteCodeSnippetSearchEnabled, isRetrievalOnlyEnabled,
                isLocalCodeSnippetSearchEnabled, useCodeFix, useAutoFormat, xlContextExtractionParas,
                triggerType);
        // Create an editor request result object
        EditorRequestResult editorRequestResult = new EditorRequestResult(request);
        editorRequestResult.setNumberZero();
        // A null request ends the method before any cache lookup or placeholder, and a refresh
        // then publishes the finished event.
        if (request == null) {
            if (refresh) {
                CodeGenerationUtil.publishCodeGenerationFinished();
            }
            return;
        }

        // The above text is the whole document up to the caret, read inside a read action. It is
        // the input of the recent-cache lookup that runs before the inlay items are read.
        String aboveText = ReadAction.compute(() -> editor.getDocument().getText().substring(0, editor.getCaretModel().getOffset()));
        CacheService.getInstance(project).queryRecentCache(aboveText);
        List<CacheItem> inlayItem = CacheService.getInstance(project).getInlayItem();
        // Reuse cached completions
        if (!proactivelyTrigger && inlayItem != null) {
            // Cached items are reused only for automatic triggers; a user trigger always goes to
            // the model. On reuse, the cache's inlay list is cleared, ReformatCompletion objects
            // are rebuilt with the current request and the file's lower-case language name, stored
            // as the result, and the selected one is rendered without a model call.
            CacheService.getInstance(project).cleanInlay();
            PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            List<ReformatCompletion> completions = new ArrayList<>();
            inlayItem.forEach(cachedItem -> {
                CacheItemWithDotting item = (CacheItemWithDotting) cachedItem;
                ReformatCompletion newCompletion = new ReformatCompletion(
                        item.getGeneratedSnippet(),
                        request,
                        null,
                        item.getAnswerId(),
                        null,
                        null,
                        file.getLanguage().getDisplayName().toLowerCase(Locale.ROOT),
                        item.getChatSessionId(),
                        item.getRequestInfo(),
                        true);
                completions.add(newCompletion);
            });
            EditorStatusService.getInstance().updateCacheRequestResult(editor, request, completions);

            ReformatCompletion completion =
                    EditorStatusService.getInstance().getRequestResult(editor).get().getCurrentSolution();
            // disposeExistingInlays, showKeyTips and needToShowNext are all true here, so old
            // inlays are removed and the tips bar is shown with the cached completion.
            insertInlays(completion, request, editor, true, true, true, false);
            // No model request is made for a cached result
            if (SDKCompletionManager.getInstance().getCheck()) {
                // When SDKCompletionManager reports an IDE completion, its inlay is shown as well.
                SDKCompletionManager.getInstance().showInlay();
            }
            return;
        }

        // Marks completion as in progress. disposeInlays(List, boolean) resets the flag to false
        // once inlays are removed.
        TipEditorLinePainter.isCompleting = true;

        // A refresh keeps the current inlays. Otherwise the waiting placeholder replaces existing
        // inlays in a task that runs on the event thread after this method returns.
        if (!refresh) {
            ApplicationManager.getApplication().invokeLater(() -> {
                insertInlaysNew(request, editor, true, true, whetherAccept);
            });
        }
        // The request must be stored before it is queued, because insertInlays accepts a
        // completion only when its request equals the editor's stored processing request.
        EditorStatusService.getInstance().storeProcessingRequest(editor, request);
        queueCompletionRequest(editor, request, force, refresh, whetherAccept);
    }

    private static String trimRightNew(String str) {
        String trimString = trimRightWhiteSpace(str);
        // Drop one trailing newline
        if (trimString.substring(trimString.length() - 1, trimString.length()).equals("\n")) {
            trimString = trimString.substring(0, trimString.length() - 1);
        }
        trimString = trimRightWhiteSpace(trimString);
        return trimString;
    }

    private static String trimRightWhiteSpace(String str) {

        if (str == null || str.equals("")) {
            return str;
        }

        return str.replaceAll("[\u3000 ]+$", "");
    }

    /**
     * Trim right
     *
     * @param source source
     * @return java.lang.String
     */
    public static String trimRight(String source) {
        // Null and empty input are returned unchanged.
        if (!hasLength(source)) {
            return source;
        }
        // All-whitespace input becomes empty here, so the scan below never has to cut at index 0.
        if (source.trim().length() == 0) {
            return "";
        }
        // Scans backwards and records the leftmost index of the trailing whitespace run. index
        // stays 0 when the last character is not whitespace, and the source is then returned as
        // is. Example: "ab  " sets index to 3, then 2, and stops at 'b', giving "ab".
        int index = 0;
        for (int i = source.length() - 1; i >= 0; i--) {
            if (!Character.isWhitespace(source.charAt(i))) {
                break;
            }
            index = i;
        }
        return ((index == 0) ? source : source.substring(0, index));
    }

    /**
     * Has length
     *
     * @param str str
     * @return boolean
     */
    public static boolean hasLength(String str) {
        return (str != null && str.length() > 0);
    }

    /**
     * Insert the inlays of a completion into the editor
     *
     * @param completion            completion
     * @param request               request
     * @param editor                editor
     * @param disposeExistingInlays disposeExistingInlays
     * @param showKeyTips           showKeyTips
     * @param needToShowNext        needToShowNext
     * @param refresh               whether to refresh
     * @return void
     */
    @Override
    public void insertInlays(
            @NotNull ReformatCompletion completion,
            @NotNull EditorRequest request,
            @NotNull Editor editor,
            boolean disposeExistingInlays,
            boolean showKeyTips,
            boolean needToShowNext,
            boolean refresh) {
        // Completions of a request that is no longer active are dropped (see isActiveRequest), as
        // are those for an editor without focus.
        if (!isActiveRequest(request, editor)) {
            log.debug("skipping insertion of inlay because request was cancelled");
            return;
        }

        if (!PromptEditorUtil.isFocusedEditor(editor)) {
            log.debug("Not inserting inlays into editor without focus.");
            return;
        }

        doInsertInlays(completion, request, editor, disposeExistingInlays, showKeyTips, needToShowNext, refresh);
    }

    @Override
    public void insertInlaysNew(
            @NotNull EditorRequest request,
            @NotNull Editor editor,
            boolean disposeExistingInlays,
            boolean showKeyTips,
            boolean whetherAccept) {
        // No active-request check is made here, only a focus check, so the waiting placeholder is
        // drawn even for a request that has since been replaced.
        if (!PromptEditorUtil.isFocusedEditor(editor)) {
            log.debug("Not inserting inlays into editor without focus.");
            return;
        }
        doInsertInlaysNew(request, editor, disposeExistingInlays, showKeyTips, whetherAccept);
    }

    /**
     * Despite its parameter name, the argument is a document offset. The result is true when that
     * offset lies inside a collapsed fold region.
     */
    private boolean checkIsFolding(Editor editor, int renderLine) {
        FoldingModel foldingModel = editor.getFoldingModel();
        FoldRegion foldRegion = foldingModel.getCollapsedRegionAtOffset(renderLine);
        return foldRegion != null;
    }

    /**
     * Compute the render offset, fold state and cursor line text, taking folded regions into account
     *
     */
    public Object[] getRender(Editor editor, int renderOffset, EditorRequest request,String type) {
        // Returns {render offset as Integer, Boolean fold flag, cursor line text}. Callers unpack
        // by position and cast, so the order and types must stay fixed.
        Object[] result = new Object[3];
        FoldingModel foldingModel = editor.getFoldingModel();
        // An offset of -1 is treated as the document start.
        if (renderOffset == -1) {
            renderOffset = 0;
        }
        FoldRegion foldRegion = foldingModel.getCollapsedRegionAtOffset(renderOffset);
        Boolean isFoldRegion = null;
        String cursorString = null;
        // Inside a collapsed region, the document text is rebuilt as displayed, with each
        // collapsed region replaced by its placeholder. Splitting on newlines then yields visual
        // lines, and the render line's visual text becomes cursorString.
        if (foldRegion != null) {
            isFoldRegion = true;
            String originalText = editor.getDocument().getText();
            StringBuilder foldedText = new StringBuilder();
            FoldRegion[] foldRegions = foldingModel.getAllFoldRegions();
            int currentOffset = 0;
            for (FoldRegion fold : foldRegions) {
                int startOffset = fold.getStartOffset();
                int endOffset = fold.getEndOffset();
                // Expanded regions are not replaced; their text is copied along with the following
                // gap.
                if (!fold.isExpanded()) {
                    foldedText.append(originalText, currentOffset, startOffset);
                    foldedText.append(fold.getPlaceholderText());
                    currentOffset = endOffset;
                }
            }
            foldedText.append(originalText, currentOffset, originalText.length());
            String foldString = foldedText.toString();

            int renderLineNumber = editor.offsetToVisualPosition(renderOffset).line;
            cursorString = foldString.split("\n")[renderLineNumber];
            if (request.getProactivelyTrigger()) {
                if (renderLineNumber > 0) {
                    renderOffset = editor.visualPositionToOffset(new VisualPosition(renderLineNumber - 1, 0));
                }
            }
        } else {
            // Outside folds the cursor text is empty. For "showBar" the offset is kept; otherwise
            // a user trigger moves it to the start of the previous document line.
            isFoldRegion = false;
            cursorString = "";
            if (!"showBar".equals(type)) {
                int renderLineNumber = editor.getDocument().getLineNumber(renderOffset);
                if (request.getProactivelyTrigger()) {
                    if (renderLineNumber > 0) {
                        renderOffset = editor.getDocument().getLineStartOffset(renderLineNumber - 1);
                    }
                }
            }
        }
        result[0] = renderOffset;
        result[1] = isFoldRegion;
        result[2] = cursorString;
        return result;
    }

    /**
     * Insert the given inlay messages into the editor
     *
     * @param inlayMessages         inlayMessages
     * @param request               request
     * @param editor                editor
     * @param showKeyTips           showKeyTips
     * @param needToShowNext        needToShowNext
     * @return void
     */
    private void doInsertInlays(
            @NotNull List<InlayMessage> inlayMessages,
            @NotNull EditorRequest request,
            @NotNull Editor editor,
            boolean showKeyTips,
            boolean needToShowNext,
            boolean firstShow) {
        // Obtain the inlay model
        InlayModel inlayModel = editor.getInlayModel();
        // Messages are turned into editor inlays. An empty list leads to disposing all prompt
        // inlays instead of rendering anything.
        List<SpiritEditorInlay> editorInlays = EditorInlayUtil.createEditorInlays(request, inlayMessages);
        // Count
        int index = 0;
        // The index passed to the InlayUtils property builders follows insertion order and starts
        // at 1. When the tips bar is wanted it is reset to 0, so the bar takes 0 and completions
        // continue from 1. If the toolbar switch is not disabled, no bar is added and completions
        // start at 0.
        if (editorInlays.size() > 0) {
            index++;
            if (showKeyTips && needToShowNext) {
                index = 0;
                String renderType = "inlay";
                // A stored result is required here, since get() throws when the editor has none.
                // chooseCount is the one-based position of the selected completion among
                // countSize.
                Optional<EditorRequestResult> requestResult = EditorStatusService.getInstance().getRequestResult(editor);
                EditorRequestResult editorRequestResult = requestResult.get();
                int countSize = editorRequestResult.getCompletionSize();
                int chooseCount = editorRequestResult.getCompletionCount() + 1;
                String score = editorRequestResult.getScore();
                int renderOffset = request.getActionTipOffset();
                // For a user trigger, the bar anchors at the request offset instead of the action
                // tip offset.
                if (editorRequestResult.getRequest().getProactivelyTrigger()) {
                    renderOffset = request.getOffset();
                }
                int renderLine = editor.getDocument().getLineNumber(renderOffset);

                // If the line above the render line starts inside a collapsed fold, the bar moves
                // to the end of that upper line. It is then typed "showBar" so getRender does not
                // shift it up again.
                if (renderLine > 0) {
                    int upperLine = renderLine - 1;
                    int upperLineStartOffset = editor.getDocument().getLineStartOffset(upperLine);
                    if (checkIsFolding(editor, upperLineStartOffset)) {
                        renderOffset = editor.getDocument().getLineEndOffset(upperLine);
                        renderType = "showBar";
                    }
                }
                // The bar is drawn as a block inlay only when the toolbar switch equals the
                // disabled value.
                if (CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance()
                        .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenToolbarSwitch"))) {
                    Object[] result = getRender(editor, renderOffset, request, renderType);
                    renderOffset = (int) result[0];
                    boolean isFoldRegion = (boolean) result[1];
                    String cursorString = (String) result[2];
                    ShowAllTipsPromptInlayRenderer tipsPromptInlayRenderer = new ShowAllTipsPromptInlayRenderer(
                            countSize, chooseCount, score, editor, isFoldRegion, cursorString);
                    Inlay<PromptInlayRenderer> editorInlay =
                            inlayModel.addBlockElement(renderOffset,
                                    InlayUtils.createBlockProperties(index),
                                    tipsPromptInlayRenderer
                            );
                    if (editorInlay != null) {
                        tipsPromptInlayRenderer.setInlay(editorInlay);
                    }
                    index++;
                }
            }

            for (int i = 0; i < editorInlays.size(); i++) {
                SpiritEditorInlay inlay = editorInlays.get(i);
                // Each inlay's offset is its editor offset added to the current caret, which is
                // read for every inlay.
                int newOffset = editor.getCaretModel().getOffset();
                DefaultPromptInlayRenderer renderer = new DefaultPromptInlayRenderer(
                        request, inlay.getType(), inlay.getLines());
                Inlay<PromptInlayRenderer> editorInlay = null;
                editorInlay = getPromptInlayRendererInlay(inlayModel, index, inlay,
                            newOffset + inlay.getEditorOffset(), renderer);
                if (editorInlay != null) {
                    renderer.setInlay(editorInlay);
                }
                index++;
            }
        } else {
            disposeInlays(editor, false);
        }
    }

    /**
     * Creates the inlay kind that matches the message type at the given offset; any other type
     * raises OperationalException. The inlay model may return null, which callers check before
     * linking the renderer.
     */
    @Nullable
    private static Inlay<PromptInlayRenderer> getPromptInlayRendererInlay(
            InlayModel inlayModel, int index, SpiritEditorInlay inlay, int newOffset, DefaultPromptInlayRenderer renderer) {
        Inlay<PromptInlayRenderer> editorInlay;
        switch (inlay.getType()) {
            case AFTER_LINE_END:
                editorInlay =
                        inlayModel.addAfterLineEndElement(
                                newOffset,
                                InlayUtils.createAfterLineEndProperties(index),
                                renderer);
                break;
            case BLOCK:
                editorInlay =
                        inlayModel.addBlockElement(newOffset, InlayUtils.createBlockProperties(index), renderer);
                break;
            case INLINE:
                editorInlay =
                        inlayModel.addInlineElement(newOffset, InlayUtils.createInlineProperties(index), renderer);
                break;
            default:
                throw new OperationalException("not support inlay type");
        }
        return editorInlay;
    }

    private boolean determineWhetherHavaValue(EditorRequest request, Editor editor) {
        try {
            int triggerOffset = request.getActionTipOffset();
            int lineStartOffset = editor.getDocument()
                    .getLineStartOffset(editor.getDocument().getLineNumber(triggerOffset));
            String LineString = new TextRange(lineStartOffset, triggerOffset).substring(editor.getDocument().getText());
            return !LineString.trim().equals("");
        } catch (IndexOutOfBoundsException e) {
            log.error("determineWhetherHavaValue");
            return false;
        }
    }

    /**
     * New rendering blocks based on editor information
     * @param request               request
     * @param editor                editor
     * @param showKeyTips           showKeyTips
     * @param whetherAccept         whether auto accept
     * @return void
     */
    private void doInsertInlaysNew(
            @NotNull EditorRequest request,
            @NotNull Editor editor,
            boolean showKeyTips,
            boolean whetherAccept) {
        // 获取inlay模型(Get the inlay model)
        InlayModel inlayModel = editor.getInlayModel();
        // The "wait" type lets getRender shift the placeholder up for a user trigger. It becomes
        // "showBar" when the offset sits at a line end.
        String type = "wait";
        // 判断当前环境是否存在其他补全(Determine if other completions exist in the current environment)
        boolean check = SDKCompletionManager.getInstance().getCheck();
        // Nothing is drawn when tips are off or SDKCompletionManager reports an IDE completion.
        if (showKeyTips && !check) {
            ShowWaitInlayRenderer tipsPromptInlayRenderer = null;
            ShowEmptyInlayRenderer emptyInlayRenderer =new ShowEmptyInlayRenderer();
            int textLength = editor.getDocument().getTextLength();
            // Both offsets are clamped into [0, textLength], so the line lookups below get valid
            // positions even for a tip offset past the end.
            int renderOffset = getValidOffSet(request.getActionTipOffset(), textLength);
            int renderLineStartOffset = editor.getDocument().getLineStartOffset(
                    editor.getDocument().getLineNumber(getValidOffSet(renderOffset + 1, textLength)));

            if (renderLineStartOffset == renderOffset + 1) {
                type = "showBar";
            }

            Object[] result = getRender(editor, renderOffset, request, type);
            int newRenderOffset = (int) result[0];
            boolean isFoldRegion = (boolean) result[1];
            String cursorString = (String) result[2];
            tipsPromptInlayRenderer = new ShowWaitInlayRenderer(editor, isFoldRegion, cursorString);

            // A block placeholder with the waiting renderer is used only for requests that are not
            // auto-accepted, and only when the toolbar switch is disabled. Otherwise an empty
            // prompt renderer is attached after the line end, so a prompt inlay still exists and
            // is collected and disposed later.
            if (!whetherAccept && CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance()
                    .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenToolbarSwitch"))) {
                Inlay<PromptInlayRenderer> blockInlay = inlayModel.addBlockElement(
                        newRenderOffset,
                        InlayUtils.createBlockProperties(0),
                        tipsPromptInlayRenderer
                );
                if (blockInlay != null) {
                    tipsPromptInlayRenderer.setInlay(blockInlay);
                }
            } else {
                // Anchored five characters before the caret; an after-line-end inlay renders at
                // the end of the line containing that offset.
                int endOffset = editor.getCaretModel().getOffset() - 5;
                Inlay<PromptInlayRenderer> afterLineEndInlay = inlayModel.addAfterLineEndElement(
                        endOffset,
                        InlayUtils.createBlockProperties(0),
                        emptyInlayRenderer
                );
                if (afterLineEndInlay != null) {
                    emptyInlayRenderer.setInlay(afterLineEndInlay);
                }
            }
        }
    }

    /**
     * Clamps the offset into [0, textLength]; for example, -3 becomes 0 and textLength + 1 becomes
     * textLength.
     */
    private int getValidOffSet(int offset, int textLength) {
        // 将offset限制在0和textLength之间
        int newOffset = Math.max(offset, 0);
        return Math.min(newOffset, textLength);
    }

    /**
     * Insert the inlays of a completion, optionally disposing the existing ones first
     *
     * @param completion            completion
     * @param request               request
     * @param editor                editor
     * @param disposeExistingInlays disposeExistingInlays
     * @param showKeyTips           showKeyTips
     * @param needToShowNext        needToShowNext
     * @param firstShow             firstShow
     * @return void
     */
    private void doInsertInlays(
            @NotNull ReformatCompletion completion,
            @NotNull EditorRequest request,
            @NotNull Editor editor,
            boolean disposeExistingInlays,
            boolean showKeyTips,
            boolean needToShowNext,
            boolean firstShow) {
        // Old inlays are removed only when both flags are set. With needToShowNext false, the new
        // inlays are added beside any existing ones.
        if (disposeExistingInlays && needToShowNext) {
            disposeInlays(editor, false);
        }
        List<InlayMessage> inlayMessages = completion.getInlayMessages();
        doInsertInlays(inlayMessages, request, editor, showKeyTips, needToShowNext, firstShow);
    }

    private void doInsertInlaysNew(
            @NotNull EditorRequest request,
            @NotNull Editor editor,
            boolean disposeExistingInlays,
            boolean showKeyTips,
            boolean whetherAccept) {
        // All prompt inlays are cleared first, so only the new placeholder remains.
        if (disposeExistingInlays) {
            disposeInlays(editor, false);
        }
        doInsertInlaysNew(request, editor, showKeyTips, whetherAccept);
    }

    /**
     * Nothing is released here; requestAlarm was registered with this manager as its parent and is
     * disposed with it.
     */
    @Override
    public void dispose() {
    }

    /**
     * Collect inlays
     *
     * @param editor      editor
     * @param startOffset startOffset
     * @param endOffset   endOffset
     * @return java.util.List<com.huawei.snap.code.editor.PromptInlayRenderer>
     */
    @Override
    @NotNull
    @RequiresEdt
    public List<PromptInlayRenderer> collectInlays(@NotNull Editor editor,
                                                   int startOffset, int endOffset) {
        // Gathers inline, after-line-end and block inlays in the range, in that order, and keeps
        // only PromptInlayRenderer renderers. The dispose methods operate on this renderer list.
        InlayModel model = editor.getInlayModel();
        ArrayList<Inlay<?>> inlays = new ArrayList<>();
        inlays.addAll(model.getInlineElementsInRange(startOffset, endOffset));
        inlays.addAll(model.getAfterLineEndElementsInRange(startOffset, endOffset));
        inlays.addAll(model.getBlockElementsInRange(startOffset, endOffset));
        ArrayList<PromptInlayRenderer> renderers = new ArrayList<>();
        for (Inlay inlay : inlays) {
            if (inlay.getRenderer() instanceof PromptInlayRenderer) {
                renderers.add((PromptInlayRenderer) inlay.getRenderer());
            }
        }
        return renderers;
    }

    /**
     * Queues a request to Spirit
     *
     * @param editor         editor
     * @param contentRequest contentRequest
     * @param force          force
     * @param refresh        whether it's a refresh
     * @param whetherAccept  whether auto accept
     * @return void
     */
    private void queueCompletionRequest(@NotNull Editor editor,
                                        @NotNull EditorRequest contentRequest,
                                        boolean force,
                                        boolean refresh,
                                        boolean whetherAccept) {
        // Cancelling first makes the alarm a debouncer: a burst of edits leaves only the last
        // request, which runs 75 ms later on a pooled thread.
        requestAlarm.cancelAllRequests();
        requestAlarm.addRequest(
                () -> {
                    // A request cancelled during the delay is skipped. Failures are logged, and a
                    // refresh still publishes the finished event.
                    if (!contentRequest.isCancelled()) {
                        try {
                            requestSpiritCompletions(editor, contentRequest, force, refresh, whetherAccept);
                        } catch (Exception e) {
                            if (refresh) {
                                CodeGenerationUtil.publishCodeGenerationFinished();
                            }
                            log.error("", e);
                        }
                    }
                },
                REQUEST_DELAY_MILLIS);
    }

    /**
     * Sends requests to Spirit
     *
     * @param editor         editor
     * @param request        request
     * @param force          force
     * @param refresh        whether to refresh
     * @param whetherAccept  whether auto accept
     * @return void
     */
    @RequiresBackgroundThread
    private void requestSpiritCompletions(@NotNull Editor editor,
                                          @NotNull EditorRequest request,
                                          boolean force,
                                          boolean refresh,
                                          boolean whetherAccept) {
        // The subscriber pulls one item at a time and buffers every completion; nothing is
        // rendered until the stream completes.
        SpiritCompletionService.getInstance().fetchBigModelCompletions(editor, request, force, refresh,
                new Flow.Subscriber<ReformatCompletion>() {
                    private volatile Flow.Subscription subscription;
                    private List<ReformatCompletion> completions = new ArrayList<>();
                    private Boolean firstShow = true;
                    private Boolean needToShowNext = false;
                    // i is one more than the number of rendered batches. onComplete renders only
                    // when at least i completions have arrived.
                    private int i = 1;
                    @Override
                    public void onSubscribe(Flow.Subscription subscription) {
                        this.subscription = subscription;
                        this.subscription.request(1L);
                    }

                    @Override
                    public void onNext(ReformatCompletion item) {
                        this.subscription.request(1L);
                        completions.add(item);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Stream failures are shown as an error notification and cancel the
                        // request, so queued work that checks isCancelled is skipped.
                        NotificationUtil.error(editor.getProject(),
                            PluginInfoUtils.getPluginName(),
                            throwable.getMessage(),
                            null);
                        request.cancel();
                    }

                    @Override
                    public void onComplete() {
                        // Auto-accept requests render nothing here.
                        if (whetherAccept) {
                            return;
                        }
                        // No completion received: remove the waiting inlays
                        if (completions.size() == 0) {
                            // With no completions, the waiting placeholder is removed up to the
                            // last document offset.
                            ApplicationManager.getApplication().invokeLater(() -> {
                                int endOffSet = editor.getDocument().getTextLength() - 1;
                                disposeInlays(editor, false, endOffSet);  // Call the disposeInlays method
                            });
                        }
                        // Only the last buffered completion is stored and shown. For example, with
                        // three items received, i goes from 1 to 2 and the third item is rendered.
                        if (completions.size() >= i) {
                            i += 1;
                            ApplicationManager.getApplication().invokeLater(() -> {
                                // The request may have been cancelled between the end of the
                                // stream and this event-thread task.
                                if (request.isCancelled()) {
                                    return;
                                }
                                // On first display, the waiting placeholder is removed before the
                                // result is stored.
                                if (firstShow) {
                                    int endOffSet = editor.getDocument().getTextLength() - 1;
                                    disposeInlays(editor, false, endOffSet);  // Call the disposeInlays method
                                }
                                ReformatCompletion lastReformatCompletion = completions.get(completions.size()-1);
                                // If EditorStatusService refuses the result, nothing is rendered
                                // and firstShow stays true.
                                if (!EditorStatusService.getInstance().storeRequestResult(
                                        editor,
                                        request,
                                        Arrays.asList(lastReformatCompletion),
                                        refresh)
                                ) {
                                    return;
                                }
                                // A refresh sets needToShowNext, so doInsertInlays removes old
                                // inlays and draws the tips bar.
                                if (refresh) {
                                    needToShowNext = true;
                                }
                                // First and last render timestamps are recorded for telemetry,
                                // along with the rendered messages.
                                if (firstShow) {
                                    DottingService.getInstance(editor.getProject()).updateCodeFirstRenderTime(
                                            System.currentTimeMillis());
                                }
                                DottingService.getInstance(editor.getProject()).updateCodeLastRenderTime(
                                        System.currentTimeMillis());
                                DottingService.getInstance(editor.getProject()).updateModelOutputData(
                                        lastReformatCompletion.getInlayMessages());
                                showWindowBar(editor, request, lastReformatCompletion, firstShow, needToShowNext, refresh);
                                firstShow = false;
                            });
                        }
                    }
                });
    }

    @Override
    public boolean isIgnoredKeyboardEvent(@NotNull Editor editor) {
        // The manager is looked up through CodePromptEditorManager.getInstance. The result is true
        // when the editor holds no prompt inlay at all, with Integer.MAX_VALUE covering the whole
        // document.
        CodePromptEditorManager service = CodePromptEditorManager.getInstance();
        List<PromptInlayRenderer> inlayRenderers = service.collectInlays(editor, 0, Integer.MAX_VALUE);
        return inlayRenderers.isEmpty();
    }

    /**
     * Relies on the key's default, so an unset flag reads false rather than null.
     */
    private boolean isProcessing(@NotNull Editor editor) {
        log.debug("[disposeInlays] KEY_PROCESSING.get(editor)={}", KEY_PROCESSING.get(editor));
        return KEY_PROCESSING.get(editor);
    }

    /**
     * Show window bar
     *
     * @param editor editor
     * @param request request
     * @param completion completion
     * @param firstShow firstShow
     * @param needToShowNext needToShowNext
     * @param refresh refresh
     * @return void
     */
    public void showWindowBar(Editor editor, EditorRequest request, ReformatCompletion completion,
                                     boolean firstShow, boolean needToShowNext, boolean refresh) {
        try {
            int nowOffset = editor.getCaretModel().getOffset();
            int disposeOffset = 0;
            int disposeLine = editor.getDocument().getLineNumber(nowOffset) - 1;
            if (editor.getDocument().getLineNumber(nowOffset) != 0) {
                disposeOffset = editor.getDocument().getLineStartOffset(disposeLine) + 1;
            }
            if (checkIsFolding(editor, disposeOffset)) {
                disposeOffset = editor.getDocument().getLineEndOffset(disposeLine);
            }
            int documentTotalLength = editor.getDocument().getTextLength();
            // All existing prompt inlays are removed before drawing, so the waiting placeholder
            // and any older bar disappear.
            disposeInlays(editor, false, documentTotalLength);  // Call the disposeInlays method
            // Gets the inlay model
            InlayModel inlayModel = editor.getInlayModel();
            int index = 0;

            Optional<EditorRequestResult> requestResult = EditorStatusService.getInstance().getRequestResult(editor);
            // A stored result is required; storeRequestResult in onComplete puts it there just
            // before this call.
            EditorRequestResult editorRequestResult = requestResult.get();
            int countSize = editorRequestResult.getCompletionSize();
            int chooseCount = editorRequestResult.getCompletionCount() + 1;
            String score = editorRequestResult.getScore();
            int renderOffset = disposeOffset;
            // "showBar" keeps the anchor in unfolded text. Inside a fold, getRender may still move
            // it up one visual line for a user trigger.
            Object[] result = getRender(editor, renderOffset, request, "showBar");
            renderOffset = (int) result[0];
            boolean isFoldRegion = (boolean) result[1];
            String cursorString = (String) result[2];
            ShowAllTipsPromptInlayRenderer tipsPromptInlayRenderer = new ShowAllTipsPromptInlayRenderer(
                    countSize, chooseCount, score, editor, isFoldRegion, cursorString);
            // With the toolbar switch disabled, the bar is a block inlay at index 0. Otherwise
            // SDKCompletionManager places its tips inlay instead.
            if (CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance()
                    .getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenToolbarSwitch"))) {
                Inlay<PromptInlayRenderer> editorInlay =
                        inlayModel.addBlockElement(renderOffset,
                        InlayUtils.createBlockProperties(index),
                        tipsPromptInlayRenderer
                    );
                if (editorInlay != null) {
                    tipsPromptInlayRenderer.setInlay(editorInlay);
                }
            } else {
                SDKCompletionManager.getInstance().SetTipsInlay(editor);
            }

            // Built only to test emptiness: when the completion yields no inlays, every prompt
            // inlay is removed, including the bar just added.
            List<SpiritEditorInlay> editorInlays = EditorInlayUtil.createEditorInlays(request,
                completion.getInlayMessages());
            // Completion inlays are added through insertInlays, which drops them for an inactive
            // request or an unfocused editor.
            insertInlays(completion, request, editor, true, true, needToShowNext, refresh);

            if (editorInlays.size() <= 0) {
                disposeInlays(editor, false);
            }
        } catch (Exception e) {
            // Any failure here is logged and not rethrown, so the calling event-thread task still
            // finishes.
            log.error("show window bar error: ", e);
        }
    }

    /**
     * Dispose inlays
     *
     * @param inlays                 inlays
     * @param clearProcessingRequest clearProcessingRequest
     * @return void
     */
    private void disposeInlays(List<PromptInlayRenderer> inlays, boolean clearProcessingRequest) {
        // An empty list, or a quick trigger in progress, leaves all inlays and the isCompleting
        // flag unchanged.
        if (CollectionUtils.isEmpty(inlays)) {
            log.debug("No inlay to dispose.");
            return;
        }
        if (CacheService.isDuringQuickTrigger()) {
            log.debug("DuringQuickTrigger, don't dispose inlays.");
            return;
        }
        Editor editor = null;
        for (PromptInlayRenderer inlayRenderer : inlays) {
            // Renderers not yet attached to an inlay are skipped.
            if (inlayRenderer.getInlay() == null) {
                continue;
            }
            Disposer.dispose(inlayRenderer.getInlay());
            // The editor is taken from the last disposed inlay and is used to cancel the
            // processing request.
            editor = inlayRenderer.getInlay().getEditor();
        }
        if (clearProcessingRequest) {
            EditorStatusService.getInstance().cancelRequest(editor);
        }
        // Resets the flag that editorModified set, now that inlays have been removed.
        TipEditorLinePainter.isCompleting = false;
    }

    /**
     * Run insertion or deletion
     *
     * @param editor editor
     * @param block  block
     * @return void
     */
    private void wrapProcessing(@NotNull Editor editor, @NotNull Runnable block) {
        // Re-entry guard: a nested call on the same editor while block runs is ignored.
        if (Boolean.TRUE.equals(KEY_PROCESSING.get(editor))) {
            log.debug("[disposeInlays] wrapProcessing return.");
            return;
        }

        try {
            KEY_PROCESSING.set(editor, true);
            block.run();
        } finally {
            // Cleared in finally, so an exception in block cannot leave the editor marked as
            // processing. null makes the key report its default of false.
            KEY_PROCESSING.set(editor, null);
        }
    }

    /**
     * Determine whether your request is valid
     *
     * @param request
     * @param editor
     * @return boolean
     */
    private boolean isActiveRequest(@NotNull EditorRequest request, @NotNull Editor editor) {
        // A request is active only if it carries the current global request id and equals the
        // processing request stored for the editor. Each editorModified call stores its own
        // request, so results of older requests are dropped, and an empty store also yields false.
        if (request.getRequestId() != RequestId.currentRequestId()) {
            return false;
        }
        EditorStatusService editorStatusService = EditorStatusService.getInstance();
        Optional<EditorRequest> stored = editorStatusService.getProcessingRequest(editor);
        return !stored.isEmpty() && stored.get().equalsRequest(request);
    }
}
