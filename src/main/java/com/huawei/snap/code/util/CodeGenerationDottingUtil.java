/*
 * Reports what the user did with inline code completions (Tab accept, partial follow-along accept,
 * caret or selection move, Escape, document edit) to DottingService, and sends OpenTelemetry
 * approval events through otGenerateApproval. dottingRequest and handleCodeCompletionFollowingDot
 * are the entry points. They read the current completion and its sibling candidates from
 * EditorStatusService, fill a VoteAnswerData and a RequestInfo status, and report the siblings as
 * cancelled or ignored. Class-wide static state links the calls: isGenerationDone, isTabAccept,
 * lastInlayString (set through its setter) and lastRequestInfo. Caret and document-change reports
 * run later through Debounce, keyed by request id.
 */
package com.huawei.snap.code.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codemate.localcore.cache.CacheItem;
import com.huawei.codemate.localcore.cache.CacheService;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.code.completions.BigmodelPromptCompletionService;
import com.huawei.snap.code.completions.ReformatCompletion;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.editor.EditorRequestResult;
import com.huawei.snap.code.editor.EditorStatusService;
import com.huawei.snap.code.editor.SpiritEditorManagerImpl;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.huawei.snap.code.service.DevelopBehaviorService;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.snap.dotting.model.CodeDottingStatusType;
import com.huawei.snap.dotting.model.DottingSceneInfo;
import com.huawei.snap.dotting.model.InsertType;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.huawei.snap.dotting.model.VoteAnswerData;
import com.huawei.snap.nes.NextEditComponentManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import io.opentelemetry.api.common.Attributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码补全打点上报服务
 *
 */
public class CodeGenerationDottingUtil {
    private static final Logger log = LoggerFactory.getLogger(CodeGenerationDottingUtil.class);
    /**
     * Overwritten by every getRequestInfo call with the current solution's generation-done state.
     * Debounced tasks read it when they run, not when they are scheduled, so a later lookup
     * changes what they report.
     */
    private static boolean isGenerationDone = false;
    /**
     * Set by a TAB_ACCEPT event or by setIsTabAccept. It is cleared by the next caret or selection
     * event in dottingRequest, or by completionFollowDottingAccept, so one Tab accept is not also
     * reported as an ignore or a partial accept.
     */
    private static boolean isTabAccept = false;
    /**
     * Remaining inlay text compared with the cached shown snippet. The accepted part is the
     * snippet minus this many trailing characters. An empty value means the whole snippet was
     * taken, and null turns follow-along tracking off.
     */
    private static String lastInlayString;
    /**
     * Written by each dottingRequest that gets past the early returns, even when null.
     * dotForDocumentChange reads it, so after a null write a document change reports nothing.
     */
    private static volatile RequestInfo lastRequestInfo;

    /**
     * 根据不同的事件场景，发送不同的打点接口
     *
     * @param editor 当前Editor对象
     * @param triggerScenerio 打点类型
     */
    public static void dottingRequest(Editor editor, String triggerScenerio) {
        Project project = editor.getProject();
        if (project == null) {
            return;
        }
        // 判断是否为DevelopMode
        if (DottingService.getInstance(project).isCodeExtensionDevelopMode()) {
            return;
        }
        // 通知Tab插入代码事件响应方法
        if (triggerScenerio.equals(DottingSceneInfo.TAB_ACCEPT.getSceneInfo())) {
            // Set before the follow check below, so completionFollowDottingAccept still sees the
            // Tab accept even when this call returns early.
            isTabAccept = true;
        }

        // If a prefix of the shown snippet has already been accepted, the event belongs to the
        // follow-along flow and is not reported here. The check may also dispose inlays as a side
        // effect.
        if (isCompletionFollow(project, editor)) {
            return;
        }

        // This lookup also refreshes isGenerationDone for the branches below.
        RequestInfo requestInfo = getRequestInfo(editor);
        lastRequestInfo = requestInfo;
        if (requestInfo == null) {
            return;
        }
        List<ReformatCompletion> otherSolution = new ArrayList<>();
        // Siblings are collected only when the current solution's request id matches the editor's;
        // StringUtils.compare treats two nulls as equal. getOtherSolution may return null, which
        // dotOtherCancel and dotOtherIgnore treat as empty.
        if (StringUtils.compare(requestInfo.getRequestId(), SpiritEditorManagerImpl.getRequestId(editor)) == 0) {
            otherSolution = getOtherSolution(editor, requestInfo.getRequestId());
        }
        // 创建打点接口上报消息体
        VoteAnswerData dotMessage = new VoteAnswerData();
        dotMessage.setResponseId(SpiritEditorManagerImpl.getRequestId(editor));
        dotMessage.setChatId(lastRequestInfo.getSessionId());

        // 设置打点事件状态
        dotMessage.setAcceptLines(0);
        dotMessage.setAcceptedCharacters(0);
        dotMessage.setTotalLines(getCurrentLines(editor));
        dotMessage.setTotalCharacters(getCharactersCount(editor));
        dotMessage.setFilePath(FileUtil.getRelativeFilePath(project));

        // Cached requests produce no approval telemetry; otGenerateApproval returns at once for
        // them.
        boolean isCachedRequest = BigmodelPromptCompletionService.requestCachedMap.get(requestInfo.getRequestId());
        // Every scenario that reaches this point first emits an approval-requested event.
        otGenerateApproval(
                project,
                "request",
                isCachedRequest,
                null,
                null
        );

        if (triggerScenerio.equals(DottingSceneInfo.TAB_ACCEPT.getSceneInfo())) {
            // A Tab accept is reported only while generation is not done; once isGenerationDone is
            // true, this scenario sends nothing further.
            if (!isGenerationDone) {
                requestInfo.setRequestStatus(RequestStatusType.SUCCESS.getValue());
                DottingService.getInstance(project).dotRequest(requestInfo, false);

                JSONObject extraParams = new JSONObject();
                extraParams.put("insertType", InsertType.ALL.name());
                // 代码插入成功打点(辅助诊断使用)
                AcceptInfo acceptInfo = AcceptInfo.builder()
                        .requestId(SpiritEditorManagerImpl.getRequestId(editor))
                        .acceptType(AcceptType.INSERT.name())
                        .acceptContent(getAcceptCode(editor))
                        .acceptLines(DottingUtil.getContentLine(getAcceptCode(editor)))
                        .extraParams(extraParams.toJSONString())
                        .build();
                DottingService.getInstance(project).dotAccept(acceptInfo);

                // 设置打点事件状态
                dotMessage.setAcceptLines(getCurrentLines(editor));
                dotMessage.setAcceptedCharacters(getCharactersCount(editor));
                dotMessage.setRating(CodeDottingStatusType.PARTIAL_ACCEPT.getType());
                dotMessage.setTaskEvent(CodeDottingStatusType.PARTIAL_ACCEPT.getCode(), getAcceptCode(editor));
                // 打点请求
                DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);

                // The decision is approved with the solution's line count; for example, a
                // three-line context gives accepted_lines 3.
                otGenerateApproval(
                        project,
                        "resolved",
                        isCachedRequest,
                        "approved",
                        getCurrentLines(editor)
                );

                //所有其他候选补全全部点击为不采纳
                dotOtherCancel(otherSolution, project);
            }
        } else if (triggerScenerio.equals(DottingSceneInfo.MOVE_CARET.getSceneInfo())
                || triggerScenerio.equals(DottingSceneInfo.CHANGE_SLECTION.getSceneInfo())) {
            if (isTabAccept) {
                // Tab采纳后的光标事件只复位标志，不打点
                isTabAccept = false;
                return;
            }
            log.debug("Schedule Task, scenerio:{}, requestId:{}", triggerScenerio, requestInfo.getRequestId());
            // An effectively final copy is needed because otherSolution is reassigned above and
            // the lambda captures it.
            List<ReformatCompletion> otherSolutionToDot = otherSolution;
            // The report is deferred through Debounce under the request id. The branch is chosen
            // inside the task from isGenerationDone as it stands at run time.
            Debounce.schedule(requestInfo.getRequestId(), () -> {
                log.debug("Task scheduled, scenerio:{}, requestId:{}", triggerScenerio, requestInfo.getRequestId());
                if (isGenerationDone) {
                    //生成完毕忽视，发打点
                    dotMessage.setRating(CodeDottingStatusType.INGNOR_GENERATED.getType());
                    dotMessage.setTaskEvent(CodeDottingStatusType.INGNOR_GENERATED.getCode(), "");
                    DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);

                    otGenerateApproval(
                            project,
                            "resolved",
                            isCachedRequest,
                            "denied",
                            0
                    );

                    // 生成完毕打点(辅助诊断使用)
                    requestInfo.setRequestStatus(RequestStatusType.IGNORE_GENERATED.getValue());
                    DottingService.getInstance(project).dotRequest(requestInfo, false);

                } else {
                    // In this branch the request is sent with whatever status it already holds;
                    // only the generated branch sets IGNORE_GENERATED.
                    DottingService.getInstance(project).dotRequest(requestInfo, false);

                    // 生成过程中忽视，发打点
                    dotMessage.setRating(CodeDottingStatusType.INGNOR_GENERATING.getType());
                    dotMessage.setTaskEvent(CodeDottingStatusType.INGNOR_GENERATING.getCode(), "");
                    DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);

                    otGenerateApproval(
                            project,
                            "resolved",
                            isCachedRequest,
                            "denied",
                            0
                    );
                }
                //所有其他候选补全全部点击为未采纳
                dotOtherIgnore(otherSolutionToDot, project);
            });
        } else if (triggerScenerio.equals(DottingSceneInfo.ESPACE.getSceneInfo())) {
            // Escape is reported right away, without Debounce. The split between generated and
            // generating uses the flag refreshed by getRequestInfo above.
            if (isGenerationDone) {
                // 生成完毕取消打点，发打点
                dotMessage.setRating(CodeDottingStatusType.CANCEL_GENERATED.getType());
                dotMessage.setTaskEvent(CodeDottingStatusType.CANCEL_GENERATED.getCode(), "");
                DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);

                otGenerateApproval(
                        project,
                        "resolved",
                        isCachedRequest,
                        "denied",
                        0
                );

                requestInfo.setRequestStatus(RequestStatusType.IGNORE_GENERATED.getValue());
                DottingService.getInstance(project).dotRequest(requestInfo, false);
            } else {
                // 生成过程中取消打点，发打点
                requestInfo.setRequestStatus(RequestStatusType.CANCEL.getValue());
                // While generation is still running, an Escape marks the request CANCEL, not
                // IGNORE_GENERATED.
                DottingService.getInstance(project).dotRequest(requestInfo, false);
                dotMessage.setRating(CodeDottingStatusType.CANCEL_GENERATING.getType());
                dotMessage.setTaskEvent(CodeDottingStatusType.CANCEL_GENERATING.getCode(), "");
                DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);

                otGenerateApproval(
                        project,
                        "resolved",
                        isCachedRequest,
                        "denied",
                        0
                );
            }

            //所有其他候选补全全部点击为未采纳
            dotOtherIgnore(otherSolution, project);
        }
    }

    /**
     * Returns true when part of the last shown snippet has been accepted. Example: snippet
     * "foo(bar);" (9 chars) with inlay "bar);" (5 chars) gives the accepted prefix "foo(", so the
     * result is true. An inlay equal to the snippet leaves an empty prefix and gives false.
     */
    private static boolean isCompletionFollow(@NotNull Project project, Editor editor) {
        final CacheItem lastShowItem = CacheService.getInstance(project).getLastShowItem();
        if (lastShowItem == null) {
            return false;
        }

        String inlayString = getLastInlayString();
        String generatedSnippet = lastShowItem.getGeneratedSnippet();
        if (inlayString == null || generatedSnippet == null) {
            return false;
        }

        // inlayString空表示代码补全已全部采纳，清理inlay并重新初始化NextEdit组件
        if (inlayString.isEmpty()) {
            // This side effect runs before the length checks, so it happens even when the method
            // then returns false.
            CodePromptEditorManager.getInstance().disposeInlays(editor, true);
            NextEditComponentManager.getInstance(project).init(editor);
        }

        String acceptContent = "";
        // An inlay longer than the snippet cannot be its suffix, so it is treated as no
        // follow-along.
        if (generatedSnippet.length() < inlayString.length()) {
            return false;
        } else {
            acceptContent = generatedSnippet.substring(0, generatedSnippet.length() - inlayString.length());
        }
        return StringUtils.isNotEmpty(acceptContent);
    }

    /**
     * Reports the accepted prefix of the shown snippet as a partial accept, using the same suffix
     * arithmetic as isCompletionFollow. A pending Tab accept is consumed instead: the inlay string
     * is cleared and nothing is reported.
     */
    public static void completionFollowDottingAccept(Editor editor) {
        Project project = editor.getProject();
        // 通知Tab插入代码事件响应方法
        if (isTabAccept) {
            setLastInlayString(null);
            isTabAccept = false;
            return;
        }

        final CacheItem lastShowItem = CacheService.getInstance(project).getLastShowItem();
        if (lastShowItem == null) {
            return;
        }

        String inlayString = getLastInlayString();
        String generatedSnippet = lastShowItem.getGeneratedSnippet();
        if (inlayString == null || generatedSnippet == null) {
            return;
        }

        String acceptContent = "";
        if (generatedSnippet.length() < inlayString.length()) {
            return;
        } else {
            acceptContent = generatedSnippet.substring(0, generatedSnippet.length() - inlayString.length());
        }

        if (StringUtils.isEmpty(acceptContent)) {
            return;
        }

        JSONObject extraParams = new JSONObject();
        extraParams.put("insertType", InsertType.PART);
        final AcceptInfo acceptInfo = AcceptInfo.builder()
                .acceptType(AcceptType.INSERT.name())
                .acceptContent(acceptContent)
                .acceptLines(DottingUtil.getContentLine(acceptContent))
                .requestId(lastShowItem.getAnswerId())
                .sessionId(lastShowItem.getChatSessionId())
                .extraParams(extraParams.toJSONString())
                .build();
        DottingService.getInstance(project).dotAccept(acceptInfo);

        VoteAnswerData dotMessage = new VoteAnswerData();
        // DottingUtil returns the line count as a string, so it is parsed here and again below.
        dotMessage.setAcceptLines(Integer.parseInt(DottingUtil.getContentLine(acceptContent)));
        dotMessage.setRating(CodeDottingStatusType.PARTIAL_ACCEPT_GENERATED.getType());
        // Totals describe the whole snippet and accepted values describe the prefix. For
        // "foo(bar);" with "foo(" accepted: totalCharacters 9, acceptedCharacters 4.
        dotMessage.setTotalLines(Integer.parseInt(DottingUtil.getContentLine(generatedSnippet)));
        dotMessage.setTotalCharacters(generatedSnippet.length());
        dotMessage.setAcceptedCharacters(acceptContent.length());
        dotMessage.setResponseId(lastShowItem.getAnswerId());
        dotMessage.setChatId(lastShowItem.getChatSessionId());
        dotMessage.setTaskEvent(CodeDottingStatusType.PARTIAL_ACCEPT_GENERATED.getCode(), acceptContent);
        dotMessage.setFilePath(FileUtil.getRelativeFilePath(project));
        DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);

        // Approval telemetry is sent only if the editor still has a current solution. This lookup
        // also refreshes isGenerationDone.
        RequestInfo requestInfo = getRequestInfo(editor);
        if (requestInfo != null) {
            boolean isCachedRequest = BigmodelPromptCompletionService.requestCachedMap.get(requestInfo.getRequestId());
            otGenerateApproval(
                    project,
                    "resolved",
                    isCachedRequest,
                    "approved",
                    Integer.parseInt(DottingUtil.getContentLine(acceptContent))
            );
        }

        // The accepted text is also recorded for developer behaviour and CodeHub telemetry, keyed
        // by the cached answer id.
        DevelopBehaviorService.getInstance(project).updateAcceptedFromEditor(
                lastShowItem.getAnswerId(),
                acceptContent
        );
        VirtualFile file = FileUtil.getCurrentEditFile(project);
        CodeHubTelemetryAcceptService.getInstance(project)
                .addAcceptContent(lastShowItem.getAnswerId(), acceptContent, file, null);

        // Clearing the inlay string makes later follow checks return false until a new inlay
        // string is set.
        setLastInlayString(null);

        // With a null filter every candidate is returned; the accepted answer is then removed and
        // the rest are reported as cancelled.
        List<ReformatCompletion> allSolution = getOtherSolution(editor, null);
        if (!CollectionUtils.isEmpty(allSolution)) {
            List<ReformatCompletion> otherSolution = allSolution.stream().filter(solution ->
                    !lastShowItem.getAnswerId().equals(solution.getRequestId())).collect(Collectors.toList());
            dotOtherCancel(otherSolution, project);
        }
    }

    /**
     * Handles a document change. The develop-mode flag works once: the first change after it is
     * set only clears it. Otherwise the change is treated as a follow-along accept or as ignoring
     * the last request.
     */
    public static void handleCodeCompletionFollowingDot(Editor editor) {
        Project project = editor.getProject();
        if (project == null) {
            return;
        }

        final DottingService dottingService = DottingService.getInstance(project);
        // DevelopMode下只复位标志，不打点
        if (dottingService.isCodeExtensionDevelopMode()) {
            dottingService.setCodeExtensionDevelopMode(false);
            return;
        }

        if (isCompletionFollow(project, editor)) {
            // completion follow
            completionFollowDottingAccept(editor);
        } else {
            // document change
            dotForDocumentChange(editor);
        }
    }

    /**
     * Reports lastRequestInfo as ignored. Totals come from its stored output lines and model
     * output, not from the editor's current solution.
     */
    private static void dotForDocumentChange(Editor editor) {
        Project project = editor.getProject();
        if (project == null) {
            return;
        }
        if (lastRequestInfo == null) {
            return;
        }

        VoteAnswerData dotMessage = new VoteAnswerData();
        dotMessage.setResponseId(lastRequestInfo.getRequestId());
        dotMessage.setAcceptLines(0);
        try {
            // If the stored line count is not numeric, the error is logged and nothing is
            // reported.
            dotMessage.setTotalLines(Integer.parseInt(lastRequestInfo.getOutputLines()));
        } catch (NumberFormatException e) {
            log.error("Parse OutputLines fail:", e);
            return;
        }
        dotMessage.setTotalCharacters(lastRequestInfo.getModelOutput().length());
        dotMessage.setAcceptedCharacters(0);
        dotMessage.setChatId(lastRequestInfo.getSessionId());
        dotMessage.setFilePath(FileUtil.getRelativeFilePath(project));
        // Defaults to ignored-while-generating; the block below switches to
        // ignored-after-generation.
        dotMessage.setTaskEvent(CodeDottingStatusType.INGNOR_GENERATING.getCode(), "");
        dotMessage.setRating(CodeDottingStatusType.INGNOR_GENERATING.getType());

        List<ReformatCompletion> otherSolution = new ArrayList<>();
        if (StringUtils.compare(lastRequestInfo.getRequestId(), SpiritEditorManagerImpl.getRequestId(editor)) == 0) {
            otherSolution = getOtherSolution(editor, lastRequestInfo.getRequestId());
        }

        // isGenerationDone comes from the most recent getRequestInfo call, not necessarily from
        // lastRequestInfo. The request status changes only in this case.
        if (isGenerationDone) {
            dotMessage.setTaskEvent(CodeDottingStatusType.INGNOR_GENERATED.getCode(), "");
            dotMessage.setRating(CodeDottingStatusType.INGNOR_GENERATED.getType());
            lastRequestInfo.setRequestStatus(RequestStatusType.IGNORE_GENERATED.getValue());
        }

        log.debug("Schedule Task, scenerio:DocumentChange, requestId:{}", lastRequestInfo.getRequestId());
        List<ReformatCompletion> otherSolutionToDot = otherSolution;
        // Captures the request now, so a later overwrite of lastRequestInfo does not change what
        // the debounced task reports.
        RequestInfo requestInfoToDot = lastRequestInfo;
        Debounce.schedule(requestInfoToDot.getRequestId(), () -> {
            log.debug("Task scheduled, scenerio:DocumentChange, requestId:{}", requestInfoToDot.getRequestId());
            // 打点上报
            DottingService.getInstance(project).dotRequest(requestInfoToDot, false);
            DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);

            // The cache check uses the editor's current request at run time; with no current
            // solution, no approval event is sent.
            RequestInfo requestInfo = getRequestInfo(editor);
            if (requestInfo != null) {
                boolean isCachedRequest = BigmodelPromptCompletionService.requestCachedMap.get(requestInfo.getRequestId());
                otGenerateApproval(
                        project,
                        "resolved",
                        isCachedRequest,
                        "denied",
                        0
                );
            }

            // 其他候选补全全部点击为未采纳
            dotOtherIgnore(otherSolutionToDot, project);
        });
    }

    /**
     * Marks each sibling candidate IGNORE_GENERATED in the request report but CANCEL_GENERATED in
     * the vote message. Null entries and entries without RequestInfo are skipped. Unlike
     * dotOtherIgnore, this method does not check develop mode.
     */
    private static void dotOtherCancel(List<ReformatCompletion> otherSolution, Project project) {
        if (CollectionUtils.isEmpty(otherSolution)) {
            log.debug("OtherSolution is empty");
            return;
        }

        otherSolution.forEach(solution -> {
            if (solution == null) {
                return;
            }
            RequestInfo requestInfo = solution.getRequestInfo();
            if (requestInfo == null) {
                log.info("OtherSolution RequestInfo is empty, answerId: {}", solution.getRequestId());
                return;
            }
            // 设置打点事件状态
            requestInfo.setRequestStatus(RequestStatusType.IGNORE_GENERATED.getValue());
            DottingService.getInstance(project).dotRequest(requestInfo, false);
            VoteAnswerData dotMessage = new VoteAnswerData();
            dotMessage.setResponseId(solution.getRequestId());
            dotMessage.setAcceptLines(0);
            dotMessage.setTotalLines(getCurrentLines(solution));
            dotMessage.setTotalCharacters(requestInfo.getModelOutput().length());
            dotMessage.setAcceptedCharacters(0);
            dotMessage.setChatId(requestInfo.getSessionId());
            dotMessage.setFilePath(FileUtil.getRelativeFilePath(project));
            dotMessage.setTaskEvent(CodeDottingStatusType.CANCEL_GENERATED.getCode(), "");
            dotMessage.setRating(CodeDottingStatusType.CANCEL_GENERATED.getType());

            // 打点上报
            DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);
            boolean isCachedRequest = BigmodelPromptCompletionService.requestCachedMap.get(requestInfo.getRequestId());
            otGenerateApproval(
                    project,
                    "resolved",
                    isCachedRequest,
                    "denied",
                    0
            );
        });
    }

    /**
     * 设置其他候选补全为未采纳,发送打点
     *
     * @param otherSolution 其他候选补全信息
     * @param project Project
     */
    public static void dotOtherIgnore(List<ReformatCompletion> otherSolution, Project project) {
        // 判断是否为DevelopMode
        if (DottingService.getInstance(project).isCodeExtensionDevelopMode()) {
            return;
        }
        // Null and empty lists are both no-ops. Each sibling is reported like in dotOtherCancel,
        // but with the INGNOR_GENERATED rating.
        if (CollectionUtils.isEmpty(otherSolution)) {
            return;
        }
        otherSolution.forEach(solution -> {
            if (solution == null) {
                return;
            }
            RequestInfo requestInfo = solution.getRequestInfo();
            if (requestInfo == null) {
                return;
            }
            // 设置打点事件状态
            solution.getRequestInfo().setRequestStatus(RequestStatusType.IGNORE_GENERATED.getValue());
            // The request's status is changed in place before it is sent, so later readers of the
            // same RequestInfo see IGNORE_GENERATED.
            DottingService.getInstance(project).dotRequest(solution.getRequestInfo(), false);
            VoteAnswerData dotMessage = new VoteAnswerData();
            dotMessage.setResponseId(solution.getRequestId());
            dotMessage.setAcceptLines(0);
            dotMessage.setTotalLines(getCurrentLines(solution));
            dotMessage.setTotalCharacters(requestInfo.getModelOutput().length());
            dotMessage.setAcceptedCharacters(0);
            dotMessage.setChatId(requestInfo.getSessionId());
            dotMessage.setFilePath(FileUtil.getRelativeFilePath(project));
            dotMessage.setTaskEvent(CodeDottingStatusType.INGNOR_GENERATED.getCode(), "");
            dotMessage.setRating(CodeDottingStatusType.INGNOR_GENERATED.getType());
            DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);

            boolean isCachedRequest = BigmodelPromptCompletionService.requestCachedMap.get(requestInfo.getRequestId());
            otGenerateApproval(
                    project,
                    "resolved",
                    isCachedRequest,
                    "denied",
                    0
            );
        });
    }

    /**
     * Returns the current solution's RequestInfo and updates isGenerationDone as a side effect.
     * With no current solution, it returns null and the flag keeps its old value.
     */
    private static RequestInfo getRequestInfo(@NotNull Editor editor) {
        ReformatCompletion solution = getCurrentSolution(editor);
        if (solution == null) {
            return null;
        }
        isGenerationDone = solution.getGenerationDoneState();

        return solution.getRequestInfo();
    }

    /**
     * Reads the editor's last request result, not getRequestResult. Returns null when there is
     * none or it holds no completions. Returns the full list when the filter is null or empty, and
     * otherwise a new list without candidates carrying the filtered request id.
     */
    public static List<ReformatCompletion> getOtherSolution(@NotNull Editor editor, String filteredRequestId) {
        Optional<EditorRequestResult> requestResultOpt = EditorStatusService.getInstance().getLastRequestResult(editor);
        if (requestResultOpt.isEmpty()) {
            return null;
        }

        EditorRequestResult editorRequestResult = requestResultOpt.get();
        List<ReformatCompletion> originSolution = editorRequestResult.getOriginCompletions();
        if (CollectionUtils.isEmpty(originSolution)) {
            return null;
        }

        if (StringUtil.isEmpty(filteredRequestId)) {
            return originSolution;
        }

        Stream<ReformatCompletion> stream = originSolution.stream().filter(solution ->
                !filteredRequestId.equals(solution.getRequestId()));
        return stream != null ? stream.collect(Collectors.toList()) : null;
    }

    /**
     * With no current solution, the result is an empty string.
     */
    private static String getSessionId(@NotNull Editor editor) {
        ReformatCompletion solution = getCurrentSolution(editor);
        if (solution == null) {
            return "";
        }

        return solution.getChatSessionId();
    }

    /**
     * The accepted code is the current solution's whole context; with no solution it is an empty
     * string.
     */
    private static String getAcceptCode(@NotNull Editor editor) {
        ReformatCompletion solution = getCurrentSolution(editor);
        if (solution == null) {
            return "";
        }

        return solution.getContext();
    }

    /**
     * The line count comes from DottingUtil as a string and is parsed to an int. A null solution
     * gives 0.
     */
    private static int getCurrentLines (@NotNull ReformatCompletion currentSolution) {
        if (currentSolution == null) {
            return 0;
        }

        return Integer.parseInt(DottingUtil.getContentLine(currentSolution.getContext()));
    }

    /**
     * 获取总共补全代码行数
     *
     * @param editor 当前Editor对象
     * @return 总共补全代码行数
     */
    private static int getCurrentLines(@NotNull Editor editor) {
        ReformatCompletion solution = getCurrentSolution(editor);
        if (solution == null) {
            return 0;
        }

        // Counts the lines of the whole context, whatever part of it is still shown.
        return Integer.parseInt(DottingUtil.getContentLine(solution.getContext()));
    }

    /**
     * 获取当前代码补全总字符数
     *
     * @param editor 当前编辑器
     * @return 当前代码补全总字符数
     */
    private static int getCharactersCount (@NotNull Editor editor) {
        ReformatCompletion solution = getCurrentSolution(editor);
        if (solution == null) {
            return 0;
        }

        // The character count is the context's length, so a context of "a\nb" gives 3.
        return solution.getContext().length();
    }

    /**
     * 从编辑器中获取当前显示的代码补全信息
     *
     * @param editor 当前编辑器对象
     * @return 当前编辑器显示的代码补全信息（不存在则为空）
     */
    @Nullable
    private static ReformatCompletion getCurrentSolution(@NotNull Editor editor) {
        // Uses the editor's current request result, which may differ from the last one read by
        // getOtherSolution.
        Optional<EditorRequestResult> requestResultOpt = EditorStatusService.getInstance().getRequestResult(editor);
        if (requestResultOpt.isEmpty()) {
            return null;
        }

        EditorRequestResult editorRequestResult = requestResultOpt.get();
        return editorRequestResult.getCurrentSolution();
    }

    /**
     * set method for variable: lastInlayString
     *
     * @param inlayString inlayString
     */
    public static void setLastInlayString(String inlayString) {
        lastInlayString = inlayString;
    }

    /**
     * get method for variable: lastInlayString
     *
     * @return lastInlayString
     */
    public static String getLastInlayString() {
        return lastInlayString;
    }

    /**
     * set method for variable: isTabAccept
     *
     * @param accept if Tab is accept
     */
    public static void setIsTabAccept(boolean accept) {
        // Lets callers mark a Tab accept without going through dottingRequest. The flag is
        // consumed by the next caret event or by completionFollowDottingAccept.
        isTabAccept = accept;
    }

    /**
     * Cached requests emit nothing. Type "request" emits an approval-requested event and ignores
     * approval and acceptLines. Any other type emits a resolved event carrying the decision and
     * the unboxed acceptLines, so resolved callers pass a count; every resolved call in this class
     * passes a non-null value.
     */
    public static void otGenerateApproval(Project project, String type, boolean isCached,
                                   String approval, Integer acceptLines) {
        if (isCached) {
            return;
        }
        if ("request".equals(type)) {
            // The OtlpService instance is chosen by the project's file path.
            OtlpService.instance(project.getProjectFilePath()).userApprovalRequested("user_approval",
                    Attributes.builder()
                            .put("service.function", "generate")
                            .put("approval_type", "file_operation")
            );
        } else {
            OtlpService.instance(project.getProjectFilePath()).userApprovalResolved("user_approval" ,
                    Attributes.builder()
                            .put("approval_type", "file_operation")
                            .put("service.function", "generate")
                            .put("decision", approval)
                            .put("accepted_lines", acceptLines.intValue())
            );
        }
    }

}
