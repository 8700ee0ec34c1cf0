/*
 * Builds inline code-completion requests from the editor, reads the streamed model reply, and
 * publishes each partial and final snippet to the editor's subscriber. fetchBigModelCompletions
 * gathers the refined text around the caret, the cross-file context and the retrieval settings
 * into a SubmitCompletionRequest, prepares optimizer parameters and hands off to GenerateService,
 * while createQuestionBody builds the outgoing QuestionBody from that request. startInStream then
 * reads the response line by line, joins JSON split across reads, and routes header,
 * edit-suggestion and completion messages. At the end marker it runs extension and built-in
 * post-processing, then reports, caches and publishes the result through submitResult. Instance
 * fields carry per-request state between these calls, so setCodeGenerationParams must supply a
 * QuestionBody before streaming starts; the static line count and request map are shared by every
 * instance.
 */
package com.huawei.snap.code.completions;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.code.spirit.retrieval.RetrievalOnlyQuery;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.QuestionBody;
import com.huawei.codeelf.common.util.ErrorCode;
import com.huawei.codeelf.common.util.FastJsonUtil;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.SetConstants;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.codemate.codecore.postprocessing.fixbot.CodeOptimizerImpl;
import com.huawei.codemate.codecore.postprocessing.fixbot.client.CodeOptimizerParas;
import com.huawei.codemate.codecore.preprocessing.ContextAnalyzerImpl;
import com.huawei.codemate.codecore.preprocessing.xl.WorkSpaceContext;
import com.huawei.codemate.localcore.api.CodeOptimizer;
import com.huawei.codemate.localcore.api.ContextAnalyzer;
import com.huawei.codemate.localcore.cache.CacheService;
import com.huawei.codemate.localcore.extension.ExtensionPointService;
import com.huawei.codemate.localcore.extension.ExtensionTask;
import com.huawei.codemate.localcore.extension.Scenario;
import com.huawei.codemate.localcore.extension.response.ExtensionPostprocessResponse;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.model.AgentStreamType;
import com.huawei.snap.chat.model.CodeGenerationResp;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.code.PromptExecutors;
import com.huawei.snap.code.completions.model.CodeGenerationParams;
import com.huawei.snap.code.completions.model.CodeTriggerType;
import com.huawei.snap.code.completions.model.SubmitCompletionRequest;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.editor.EditorStatusService;
import com.huawei.snap.code.editor.SpiritEditorManagerImpl;
import com.huawei.snap.code.editor.TikTokCountNew;
import com.huawei.snap.code.ui.settings.panel.RagConfigurationPanel;
import com.huawei.snap.code.util.CodeGenerationUtil;
import com.huawei.snap.code.util.EditorRequestUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.CacheItemWithDotting;
import com.huawei.snap.dotting.model.CodeCompletionTime;
import com.huawei.snap.dotting.model.CodeDottingStatusType;
import com.huawei.snap.dotting.model.CodeGenerationResult;
import com.huawei.snap.dotting.model.KeyPhaseTimeType;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.huawei.snap.dotting.model.TriggerType;
import com.huawei.snap.dotting.model.VoteAnswerData;
import com.huawei.snap.nes.NextEditComponentManager;
import com.huawei.snap.nes.model.NextEditData;
import com.huawei.snap.nes.util.NextEditUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.IncorrectOperationException;

import io.opentelemetry.api.common.Attributes;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 大模型补全服务
 */
public class BigmodelPromptCompletionService implements SpiritCompletionService {
    /**
     * SLF4J logger for request timings, stream payloads and error responses.
     */
    private static final Logger log = LoggerFactory.getLogger(BigmodelPromptCompletionService.class);

    private static final int MIN_ANSWER_LENGTH = 2;

    // 当前已生成代码总行数
    public static int currentLines = 0;

    /**
     * Set at the start of each fetch and used only to measure how long building the request took.
     */
    private long requestStartTimeStamp;

    /**
     * Copied from the context analyzer after context extraction; it is logged and reported to the
     * dotting service as the local-search key phase.
     */
    private long localCodeSearchTimeCost;

    /**
     * Copied from the context analyzer after the cross-file context is built; it is logged and
     * reported as the context-extraction key phase.
     */
    private long xlContextExtractionTimeCost;

    /**
     * Supplied through setCodeGenerationParams. startInStream and constructPostProcessParameters
     * read its QuestionBody, including the task parameters, so it must be set before a response is
     * streamed or those reads fail on null.
     */
    private CodeGenerationParams codeGenerationParams;

    /**
     * One analyzer per service instance; after each getXlContext call it also exposes that call's
     * timing figures, which are read right after extraction.
     */
    private ContextAnalyzer contextAnalyzer = new ContextAnalyzerImpl();

    /**
     * Builds the fix parameters on each fetch, then fixes and reformats the finished snippet at
     * stream end.
     */
    private CodeOptimizer codeOptimizer = new CodeOptimizerImpl();

    /**
     * Rebuilt on every fetch from the file path and the refined above and below text, and reused
     * at stream end by fixCode and reformatCode, so a later fetch on the same instance replaces
     * it.
     */
    private CodeOptimizerParas codeOptimizerParas;

    // 请求的编号，初始值为 1
    private int attemptNumber = 1;

    /**
     * Time the fetch began; it is copied into the dotting info as the trigger time for this
     * generation.
     */
    private long triggerCodeGenTime = 0;

    /**
     * Latest completion chunk, kept only so the last response can be logged once the stream
     * finishes; it is cleared right after that log.
     */
    private CodeGenerationResp lastResp;

    /**
     * Static map shared by all instances, keyed by request id: submitResult stores true for each
     * completion it publishes, and stream end stores false under the finished request info's id.
     */
    public static Map<String, Boolean> requestCachedMap = new HashMap<>();

    /**
     * @param editor         编辑器
     * @param editorRequest  编辑器请求
     * @param force          本实现中未使用
     * @param refresh        是否为刷新请求，刷新时请求编号递增
     * @param codeSubscriber 代码推荐订阅者
     */
    @Override
    public void fetchBigModelCompletions(
        Editor editor,
        @NotNull EditorRequest editorRequest,
        boolean force,
        boolean refresh,
        @NotNull Flow.Subscriber<ReformatCompletion> codeSubscriber) {
        // The same clock reading is taken twice: this one times request construction, the next one
        // is reported as the trigger time.
        requestStartTimeStamp = System.currentTimeMillis();

        triggerCodeGenTime = System.currentTimeMillis();

        log.info("triggerCodeGenTime is:{}", triggerCodeGenTime);

        log.info("New HTTP request: {}", editorRequest.getRequestId());

        String language = EditorRequestUtil.getLanguage(editorRequest);
        // The context analyzer refines the text above and below the caret for the detected
        // language; these refined strings, not the raw editor text, go into the request and the
        // optimizer parameters.
        Pair<String, String> refinedAboveBelow = contextAnalyzer.getRefinedIntraFileContext(editor, language);
        String aboveText = refinedAboveBelow.getFirst();
        String followingText = refinedAboveBelow.getSecond();
        log.debug("[RefinedAbove]: " + aboveText);
        log.debug("[RefinedBelow]: " + followingText);

        // Cross-file context respects the request's remote and local snippet-search switches and
        // trigger type; its workspace file path is forwarded with the request as well.
        WorkSpaceContext workSpaceContext = contextAnalyzer.getXlContext(editor, language,
            editorRequest.getFunctionSignature(), editorRequest.hasRemoteCodeSnippetSearchEnabled(),
            editorRequest.hasLocalCodeSnippetSearchEnabled(), editorRequest.getTriggerType(),
            editorRequest.getXlContextExtractionParas());
        RetrievalOnlyQuery retrievalOnlyQuery;
        // Retrieval-only context is fetched only when the request enables it.
        if (editorRequest.hasRetrievalOnlyEnabled()) {
            retrievalOnlyQuery = contextAnalyzer.getRetrievalOnlyContext(editor, language);
        } else {
            // When retrieval-only is off, a disabled query with empty strings and an empty list
            // still fills every request field, so the constructor below never reads from a null
            // query.
            retrievalOnlyQuery = new RetrievalOnlyQuery(false, "", "", new ArrayList<>());
        }
        // Timings are read after both getXlContext and getRetrievalOnlyContext have run, so they
        // reflect the analyzer's latest work.
        localCodeSearchTimeCost = contextAnalyzer.getLocalCodeSearchTimeCost();
        xlContextExtractionTimeCost = contextAnalyzer.getXlContextExtractionTimeCost();
        // Path relative to the project root, sent to the model as the current-file marker.
        String pathMarker = getRelativePathOfCurrFile(editorRequest);
        log.debug("xlContext: {}", workSpaceContext.getXlContext());
        log.debug("current file path marker: {}", pathMarker);
        SubmitCompletionRequest request = new SubmitCompletionRequest(
            language,
            aboveText,
            followingText,
            editorRequest.getMode(),
            editorRequest.getFunctionSignature(),
            editorRequest.getCommentDoc(),
            editorRequest.getNewContent(),
            workSpaceContext.getXlContext(),
            editorRequest.getUserDefinedPromptTemplate(),
            pathMarker,
            retrievalOnlyQuery.isRetrievalOnly,
            retrievalOnlyQuery.retrievalQuery,
            retrievalOnlyQuery.retrievalType,
            retrievalOnlyQuery.postProcess,
            workSpaceContext.getWorkspaceFilePath());
        // Optimizer parameters use the absolute file path and the refined context, not the
        // relative marker.
        codeOptimizerParas = codeOptimizer.constructCodeOptimizerParas(editor,
            editorRequest.getFile().getVirtualFile().getPath(), aboveText, followingText);

        // Construction time covers everything since the first timestamp, so it includes the
        // extraction and search costs logged beside it.
        long constructionTimeCost = System.currentTimeMillis() - requestStartTimeStamp;
        log.info("[Time cost of request construction]:{} ms (including {} ms for xlcontext extraction and {} ms for local code search)",
            constructionTimeCost, xlContextExtractionTimeCost, localCodeSearchTimeCost);

        // Key-phase costs go to the project's dotting service before generation, and extension
        // develop mode is switched off for ordinary completions.
        DottingService dottingService = DottingService.getInstance(editor.getProject());
        dottingService.updateKeyPhaseTimeCost(xlContextExtractionTimeCost, KeyPhaseTimeType.XL_CONTEXT_EXTRACTION_TIME);
        dottingService.updateKeyPhaseTimeCost(localCodeSearchTimeCost, KeyPhaseTimeType.LOCAL_CODE_SEARCH_TIME);
        dottingService.setCodeExtensionDevelopMode(false);
        // Attempt numbers count refreshes: a new fetch sets 1, and each refresh adds one, so a
        // fetch followed by two refreshes sends 3. The value goes into the dotting info here and
        // into both the attempt and retry fields of createQuestionBody.
        if (refresh) {
            attemptNumber++;
        } else {
            attemptNumber = 1;
        }
        ChatInStreamParameters chatInStreamParameters = new ChatInStreamParameters();
        // Dotting info starts with an empty request id and zeroed timestamps; startInStream later
        // fills in the answer id, language and times from the stream parameters. Note it records
        // the editor request's raw above text, not the refined one.
        chatInStreamParameters.requestDottingInfo = RequestDottingInfoBuilder.builder().requestId("")
                .language(language).respStartTime(0L).firstTokenTime(0L).startTime(0L).firstRenderTime(0L)
                .triggerCodeGenerateTime(triggerCodeGenTime).genMode(editorRequest.getTriggerType())
                .inputContent(editorRequest.getAboveText()).attemptNumber(attemptNumber).build();
        // Handing off to generateCode; the response later comes back through startInStream with
        // the same subscriber and stream parameters.
        generateCode(editor, request, editorRequest, codeSubscriber, chatInStreamParameters);
    }

    /**
     * 获取代码生成参数
     *
     * @return {@link CodeGenerationParams}
     */
    @Override
    public CodeGenerationParams getCodeGenerationParams() {
        return codeGenerationParams;
    }

    /**
     * 设置代码生成参数
     *
     * @param codeGenerationParams generation param
     */
    @Override
    public void setCodeGenerationParams(CodeGenerationParams codeGenerationParams) {
        this.codeGenerationParams = codeGenerationParams;
    }

    /**
     * 委托 GenerateService 生成代码
     */
    public void generateCode(Editor editor, SubmitCompletionRequest request, EditorRequest editorRequest,
        Flow.Subscriber<ReformatCompletion> subscriber,
        ChatInStreamParameters chatInStreamParameters) {
        // GenerateService owns the network round trip; this method only forwards its arguments.
        GenerateService.getInstance().generateCode(editor, request, editorRequest, subscriber, chatInStreamParameters);
    }

    @Override
    public QuestionBody createQuestionBody(EditorRequest editorRequest, String language, SubmitCompletionRequest request) {
        // Question starts empty here and is overwritten with the trigger type as the last step, so
        // only that final value is sent.
        QuestionBody questionBody = new QuestionBody();
        questionBody.setChatId("");
        questionBody.setQuestion("");
        questionBody.setAttempt(attemptNumber);
        questionBody.setUserId(LoginService.getInstance().getId());
        questionBody.setTask("code-generate");
        questionBody.setFile_path(editorRequest.getFile().getVirtualFile().getPath());
        questionBody.setLanguage(language);
        // The model id is a fixed string, not taken from settings.
        questionBody.setModel_id("SOPHON_V12");
        // Above text keeps its last 20000 characters, the ones nearest the caret; below text keeps
        // its first 20000, also nearest the caret.
        questionBody.setAbove_text(handleCodeGenerationTruncation(request.getAbove_text(), false));
        questionBody.setBelow_text(handleCodeGenerationTruncation(request.getFollowing_text(), true));
        questionBody.setXl_context(request.getXlContext());
        questionBody.setIde_type(request.getIde_type());
        questionBody.setIde_version(request.getIde_version());
        questionBody.setPlugin_version(request.getPlugin_version());
        // Proactive triggers are labelled PROACTIVE; otherwise the label comes from
        // TikTokCountNew.
        String triggerType = editorRequest.getProactivelyTrigger() ? CodeTriggerType.PROACTIVE.name()
                : TikTokCountNew.getTriggerType();
        questionBody.setTrigger_type(triggerType);
        questionBody.setRequest_type("COMPLETION");
        questionBody.setCode_mode(editorRequest.getTriggerType());
        // Confidential flag is computed from the project and the file's canonical path by
        // ChatMessageUtil.
        questionBody.setConfidential(ChatMessageUtil.kiaRepoCheck(editorRequest.getProject(), editorRequest.getFile().getVirtualFile().getCanonicalPath()));
        questionBody.setRetrievalOnly(request.isRetrievalOnly());
        questionBody.setRetrievalQuery(request.getRetrievalQuery());
        questionBody.setRetrievalType(request.getRetrievalType());
        questionBody.setIsCompleteBlockTruncate(CodeGenerationUtil.isCompleteBlockTruncate());
        questionBody.setPostProcessStrategy(request.getPostProcessStrategy());
        questionBody.setRetry(attemptNumber);
        questionBody.setWorkspaceFilePaths(request.getWorkspaceFilePath());
        questionBody.setSupportEditSuggestion(CodeGenerationUtil.isEditSuggestionEnabled());
        // Knowledge ids and task parameters are added after the fixed fields; setTaskParameters
        // must run before streaming, since startInStream reads projectLevelPrompt from that map.
        setCodeKnowledgeIds(questionBody);
        setTaskParameters(questionBody, language, editorRequest.getProject());
        questionBody.setQuestion(editorRequest.getTriggerType());
        return questionBody;
    }

    private void setCodeKnowledgeIds(QuestionBody questionBody) {
        // When VersionUtil.isHc() is true and RAG is switched off in the settings panel, no
        // knowledge ids are attached; in all other cases the stored setting is read.
        if (VersionUtil.isHc() && !RagConfigurationPanel.isRagSettingEnable()) {
            return;
        }

        // The RAG choice is read from the application-wide properties under a fixed key; a blank
        // or missing value means no ids.
        String ragSettings = PropertiesComponent.getInstance()
                .getValue("com.huawei.code.spirit.ui.settings.RagConfigurationPanel.ragRepoSettings");
        if (StringUtils.isBlank(ragSettings)) {
            return;
        }

        List<String> knowledgeIds = new ArrayList<>();
        try {
            // The setting is a JSON object whose values are arrays, and every element of every
            // array goes into one flat list: {"a":["1","2"],"b":["3"]} yields three ids, 1, 2 and
            // 3.
            JSONObject jsonObject = JSONObject.parseObject(ragSettings);
            for (String key : jsonObject.keySet()) {
                for (Object value : jsonObject.getJSONArray(key)) {
                    knowledgeIds.add(value.toString());
                }
            }
        } catch (Exception e) {
            // A malformed value is logged and not rethrown; any ids collected before the failure
            // are still attached below.
            log.error("Set code knowledgeIds error: {}", e.getMessage());
        }

        // When nothing was collected the field is left unset instead of set to an empty list.
        if (!knowledgeIds.isEmpty()) {
            questionBody.setKnowledgeIds(knowledgeIds);
        }
    }

    private void setTaskParameters(QuestionBody questionBody, String language, Project project) {
        // An anonymous HashMap subclass fills three keys in its instance initializer;
        // startInStream later casts projectLevelPrompt back to a String, so that entry must stay a
        // String or null.
        questionBody.setTaskParameters(new HashMap<>() {
            {
                put("ide", PluginInfoUtils.getIdeInfo().getFirst());
                put("language", language);
                put("projectLevelPrompt", ChatMessageUtil.getProjectLevelPrompt(project));
            }
        });
    }

    @Override
    public void startInStream(
        @NotNull BufferedReader bufferedReader,
        Editor editor,
        EditorRequest editorRequest,
        Flow.Subscriber<ReformatCompletion> codeSubscriber,
        ProgressIndicator indicator,
        ChatInStreamParameters chatInStreamParameters) throws IOException {
        Project project = editor.getProject();
        // Without a project there is no dotting or next-edit manager to use, so the stream is left
        // unread.
        if (project == null) {
            log.error("startInStream error: project is null.");
            return;
        }
        String line = "";
        String extensionId = chatInStreamParameters.extensionId;
        String extensionVersion = chatInStreamParameters.extensionVersion;
        RequestDottingInfoBuilder requestDottingInfo = chatInStreamParameters.requestDottingInfo;
        // Dotting info built during fetch is completed from the stream parameters before any line
        // is read; the knowledge ids and project prompt are copied from the QuestionBody built
        // earlier.
        requestDottingInfo.setRequestId(chatInStreamParameters.answerId);
        requestDottingInfo.setLanguage(chatInStreamParameters.language);
        requestDottingInfo.setRespStartTime(chatInStreamParameters.respStartTime);
        requestDottingInfo.setStartTime(chatInStreamParameters.startTime);
        requestDottingInfo.setExtensionId(extensionId);
        requestDottingInfo.setExtensionVersion(extensionVersion);
        requestDottingInfo.setDeveloperMode(chatInStreamParameters.isDeveloperMode);
        requestDottingInfo.setKnowledgeAssetIds(codeGenerationParams.getQuestionBody().getKnowledgeIds());
        requestDottingInfo.setPreParams(chatInStreamParameters.preParams);
        requestDottingInfo.setProjectLevelPrompt((String) codeGenerationParams.getQuestionBody().getTaskParameters().get("projectLevelPrompt"));
        // Post-process parameter mapping is built once per stream and merged into every extension
        // call below.
        Map<String, Object> postProcessParaMapping = GenerateService.getInstance().buildPostprocessParameterMapping();
        // Next-edit suggestions from any earlier stream are cleared so this stream's suggestions
        // start from an empty list.
        NextEditComponentManager.getInstance(project).clearNextEditListCache();
        // isEditSuggestion comes from the header message, switchToEditSuggestion tracks the scene
        // change, and questionScene remembers whether the previous chunk was a completion or an
        // edit suggestion.
        boolean isEditSuggestion = false;
        boolean switchToEditSuggestion = false;
        String questionScene = "code_completion";
        CodeGenerationResp codeGenerationResp;
        // One iteration per line read; the loop ends at end of stream, on cancellation, on an
        // error code, at the end marker, or when an extension stops the generation.
        while ((line = bufferedReader.readLine()) != null) {
            boolean stopByPostProcess;
            boolean needGeneralPostProcess;
            boolean isDone = false;
            Optional<ExtensionPostprocessResponse> respFromExtension;
            // A cancelled editor request stops reading at once, with no dotting or cleanup.
            if (editorRequest.isCancelled()) {
                return;
            }

            // A line is either a complete JSON object, a server-sent-events line starting with
            // "data:", or a fragment of a JSON object split across reads.
            if (!FastJsonUtil.isValidJsonObjectWithoutLog(line)) {
                if (FastJsonUtil.isValidSseMessageFormat(line)) {
                    // Only the leading "data:" is removed; the rest is parsed as JSON below.
                    line = line.replaceFirst("^data:", "");
                } else {
                    /* analyzing whether line is a part of a JSON string */
                    line = chatInStreamParameters.incompleteLine + line;
                    // The fragment is joined to any earlier buffered text and a leading "data:" is
                    // dropped by removing its five characters, so buffered data:{"text": plus "x"}
                    // becomes {"text":"x"}.
                    if (line.startsWith("data:")) {
                        line = line.substring(5);
                    }

                    /* cache the line; once it forms a complete JSON string,
                     * we set the incompleteLine to be empty. */
                    chatInStreamParameters.incompleteLine = line;
                    // Until the joined text parses as a JSON object it stays buffered and the line
                    // is skipped; once it parses, the buffer is emptied and the object falls
                    // through to normal handling.
                    if (!FastJsonUtil.isValidJsonObjectWithoutLog(line)) {
                        continue;
                    } else {
                        chatInStreamParameters.incompleteLine = "";
                    }
                }
            }

            // fastjson maps the object onto CodeGenerationResp; a null result is skipped.
            codeGenerationResp = JSON.parseObject(line, CodeGenerationResp.class);
            if (codeGenerationResp == null) {
                continue;
            }

            String answer = codeGenerationResp.getText();
            String scene = codeGenerationResp.getScene();
            String type = codeGenerationResp.getType();
            String code = codeGenerationResp.getErrorCode();
            String errorInfo = codeGenerationResp.getErrorMsg();

            // handleErrorCode only records dotting and shows the login tip; the check below is
            // what stops the stream, and it does so for any non-blank code other than SUCCESS,
            // including timeout and SENSITIVE codes.
            handleErrorCode(editor, editorRequest, requestDottingInfo, code, errorInfo);

            if (StringUtils.isNotBlank(code) && !ErrorCode.SUCCESS.getCode().equals(code)) {
                CodeGenerationUtil.showNotification(editorRequest.getProject(), code, errorInfo);
                SpiritCompletionService.getInstance().closeInlayTip(editor);
                // The indicator is cancelled and the method returns, so no final submit or cache
                // insert happens for a failed stream.
                indicator.cancel();
                log.error("Get response from CodeAgent error: {}", JSON.toJSONString(codeGenerationResp, true));
                return;
            }

            // checkCanceled throws the platform's cancellation exception when the indicator was
            // cancelled, ending the read loop from here.
            indicator.checkCanceled();
            // Both flags are reset for every line; only an in-stream extension response can change
            // them before the finish check.
            stopByPostProcess = false;
            needGeneralPostProcess = true;
            // The type check comes first, so a header message is never treated as completion text;
            // after it, the edit_suggestion scene is tested, and any other message is completion
            // text unless its text is "[DONE]".
            if (AgentStreamType.ANSWER.getType().equals(type)) {
                chatInStreamParameters.answerId = codeGenerationResp.getId();
                chatInStreamParameters.prompt = codeGenerationResp.getPrompt();
                chatInStreamParameters.promptId = codeGenerationResp.getPromptId();
                chatInStreamParameters.modelId = codeGenerationResp.getModel();
                // The header's edit-suggestion flag decides whether extension hooks and fix or
                // reformat steps run for the rest of the stream.
                isEditSuggestion = codeGenerationResp.getIsEditSuggestion();
                DottingUtil.updateCompletionAnswerRequestDottingInfo(requestDottingInfo, codeGenerationResp);
                log.info("Get response from CodeAgent: {}", LogConfigUtil.getPrettyStrFromStr(line));
            } else if ("edit_suggestion".equals(scene)) {
                // Coming from completion chunks, the first edit-suggestion chunk records the
                // response end time; a second edit chunk in a row resets the flag, and since
                // questionScene is then edit_suggestion, later chunks leave it false until a
                // completion chunk resets the scene.
                if (!switchToEditSuggestion && "code_completion".equals(questionScene)) {
                    log.info("Scene switch to edit_suggestion");
                    switchToEditSuggestion = true;
                    requestDottingInfo.setRespEndTime(System.currentTimeMillis());
                } else {
                    switchToEditSuggestion = false;
                }
                questionScene = "edit_suggestion";
                // Inference time is measured from the render time held in the dotting info, in
                // milliseconds.
                String inferenceTime = String.valueOf(System.currentTimeMillis() - requestDottingInfo.getRenderTime());
                // Shortcut is chosen when the request was proactive, then Enter when
                // TikTokCountNew reports an Enter trigger, otherwise automatic trigger.
                String triggerType =
                        editorRequest.getProactivelyTrigger() ? TriggerType.SHORTCUT_KEYS.name() :
                                TikTokCountNew.isEnterTrigger() ?
                                        TriggerType.ENTER.name() :
                                        TriggerType.AUTO_TRIGGER.name();
                // Each edit-suggestion chunk becomes one NextEditData tied to the current answer
                // id and appended to the project's cache.
                NextEditData nextEditData = NextEditUtil.getEditSuggestionFromResponse(
                        codeGenerationResp.getEditSuggestionId(), chatInStreamParameters.answerId, answer,
                        inferenceTime, triggerType);
                NextEditComponentManager.getInstance(project).getNextEditListCache().add(nextEditData);
                // Next-edit UI is started only for the first cached suggestion and only when no
                // completion snippet has been built yet in this stream.
                if (chatInStreamParameters.codeGenerationResult == null
                        && NextEditComponentManager.getInstance(project).getNextEditListCache().size() == 1) {
                    NextEditComponentManager.getInstance(project).init(editor);
                }
            } else if (!"[DONE]".equals(answer)) {
                // Scene returns to completion, so a later edit-suggestion chunk can again record
                // the switch.
                questionScene = "code_completion";
                // 以下为补全消息的处理
                // update requestDottingInfo
                DottingUtil.updateRequestDottingInfo(requestDottingInfo, answer);
                // in-stream ext callback
                if (!isEditSuggestion) {
                    // The in-stream extension hook runs per chunk, except for edit suggestions; a
                    // present response can replace the chunk text, ask to stop the generation, and
                    // carry post parameters into the dotting info.
                    Map<String, Object> parameterMapping = constructPostProcessParameters(chatInStreamParameters, codeGenerationParams, postProcessParaMapping);
                    respFromExtension = ExtensionPointService.getInstance()
                            .invokeExtensionPointPostProcess(chatInStreamParameters.language,
                                    Scenario.POSTPROCESSINGSTREAM, ExtensionTask.CODE_COMPLETE, parameterMapping,
                                    answer, editorRequest.getProject(), editor);
                    if (respFromExtension.isPresent()) {
                        // Get response from extension
                        stopByPostProcess = respFromExtension.get().isShouldTerminateGeneration();
                        needGeneralPostProcess = respFromExtension.get().isNeedGeneralPostprocess();
                        answer = respFromExtension.get().getProcessedContent();
                        requestDottingInfo.setPostParams(respFromExtension.get().getPostParams());
                    }
                }

                // A new result is built from each chunk's text, replacing the previous snippet
                // rather than appending to it. The line count below counts split parts: "a\nb"
                // gives 2, "a\nb\n" also 2 because split drops trailing empty strings, and an
                // empty answer gives 1.
                chatInStreamParameters.codeGenerationResult = CodeGenerationResult.builder()
                        .answerId(chatInStreamParameters.answerId)
                        .generatedSnippet(answer)
                        .language(chatInStreamParameters.language)
                        .chatSessionId(requestDottingInfo.getChatId())
                        .isEditSuggestion(isEditSuggestion)
                        .extensionId(extensionId)
                        .extensionVersion(extensionVersion)
                        .build();
                // 统计行数
                currentLines = answer.split("\n").length;

                // handle data
                if (chatInStreamParameters.firstTokenTime == 0) {
                    // First token time is stored once, on the first completion chunk, since it
                    // stays nonzero afterwards.
                    chatInStreamParameters.firstTokenTime = System.currentTimeMillis();
                    log.info("Code firstTokenTime is:{}", chatInStreamParameters.firstTokenTime);
                }

                // Kept only for the final log at stream end.
                lastResp = codeGenerationResp;

                // Status IGNORE_GENERATING marks dotting for chunks that are still being
                // generated; the final submit uses IGNORE_GENERATED.
                DottingUtil.updateRequestDottingInfo(
                    requestDottingInfo, 
                    codeGenerationResp.getCompletionTokens(),
                    answer, 
                    RequestStatusType.IGNORE_GENERATING);

                // Request info is rebuilt for each chunk so it carries the latest tokens and text.
                RequestInfo requestInfo = DottingService.getInstance(project).
                    buildRequestInfo(requestDottingInfo, editorRequest.getProactivelyTrigger(),
                    TikTokCountNew.isEnterTrigger());
                // Partial results are published with the done flag false, so the editor can render
                // while the stream continues.
                SpiritCompletionService.getInstance().submitResult(editorRequest, codeSubscriber,
                    chatInStreamParameters.codeGenerationResult, currentLines, requestInfo, false);
            } else {
                // The end marker carries the server's completion timings, which are stored on the
                // project's dotting service.
                isDone = true;
                CodeCompletionTime codeCompletionTime = codeGenerationResp.getCodeCompletionTime();
                DottingService.getInstance(project).setCodeCompletionTime(codeCompletionTime);
            }
            // Finishing runs on the end marker or when an in-stream extension asked to stop; the
            // full post-processing and final submit run only when a snippet exists and the answer
            // id is not blank.
            if (isDone || stopByPostProcess) {
                // Emit code generation result from CodeAgent
                if (chatInStreamParameters.codeGenerationResult != null
                    && !StringUtil.isEmptyOrSpaces(chatInStreamParameters.answerId)) {
                    // Tab size is read inside a read action and passed to the optimizer before any
                    // fix or reformat runs.
                    log.info("[StartInStream] isDoneMsg={}  stopByPostProcess={}", isDone, stopByPostProcess);

                    int tabSize = ApplicationManager.getApplication().runReadAction(
                        (Computable<Integer>) () -> editor.getSettings().getTabSize(project));
                    codeOptimizer.updateTabWidth(tabSize);

                    // An end time already set by the edit-suggestion switch or by error handling
                    // is kept; otherwise now is used.
                    if (ObjectUtils.isEmpty(requestDottingInfo.getRespEndTime())) {
                        requestDottingInfo.setRespEndTime(System.currentTimeMillis());
                    }
                    log.info("Code respEndTime is:{}", requestDottingInfo.getRespEndTime());
                    log.info("Code last response from CodeAgent: {}", JSON.toJSONString(lastResp, true));
                    lastResp = null;

                    // Edit suggestions skip the after-stream extension and the fix and reformat
                    // steps.
                    if (!isEditSuggestion) {
                        // after stream ext callback
                        needGeneralPostProcess = true;
                        // needGeneralPostProcess was set back to true just above, so a value from
                        // an in-stream hook does not carry over; the after-stream hook sees the
                        // whole final snippet, and only its answer can turn fix and reformat off.
                        Map<String, Object> parameterMapping = constructPostProcessParameters(chatInStreamParameters,
                                codeGenerationParams, postProcessParaMapping);
                        Optional<ExtensionPostprocessResponse> responseFromExtension = ExtensionPointService.getInstance()
                                .invokeExtensionPointPostProcess(chatInStreamParameters.language,
                                        Scenario.POSTPROCESSINGAFTERSTREAM, ExtensionTask.CODE_COMPLETE, parameterMapping,
                                        chatInStreamParameters.codeGenerationResult.getGeneratedSnippet(), editorRequest.getProject(),
                                        editor);
                        if (responseFromExtension.isPresent()) {
                            log.info("Get response from extension: " + responseFromExtension.get().getProcessedContent());
                            needGeneralPostProcess = responseFromExtension.get().isNeedGeneralPostprocess();
                            chatInStreamParameters.codeGenerationResult.setGeneratedSnippet(responseFromExtension.get().getProcessedContent());
                            requestDottingInfo.setPostParams(responseFromExtension.get().getPostParams());
                        }

                        if (needGeneralPostProcess) {
                            // Fix runs before reformat so formatting applies to the fixed code;
                            // each step is gated by its own request setting, and reformat runs
                            // only when the language is exactly "java".
                            if (editorRequest.checkIfAutoFixEnabled()) {
                                String fixedCode = codeOptimizer.fixCode(chatInStreamParameters.codeGenerationResult.getGeneratedSnippet(), codeOptimizerParas);
                                chatInStreamParameters.codeGenerationResult.setGeneratedSnippet(fixedCode);
                            }
                            if (editorRequest.checkIfAutoReformatEnabled() && chatInStreamParameters.language.equals("java")) {
                                String formattedCode = codeOptimizer.reformatCode(chatInStreamParameters.codeGenerationResult.getGeneratedSnippet(), codeOptimizerParas);
                                chatInStreamParameters.codeGenerationResult.setGeneratedSnippet(formattedCode);
                            }
                        } else {
                            log.info("Skip general post process capabilities!");
                        }
                    }

                    // Final request info uses IGNORE_GENERATED and is published with the done flag
                    // true.
                    requestDottingInfo.setRequestStatus(RequestStatusType.IGNORE_GENERATED);
                    RequestInfo requestInfo = DottingService.getInstance(project).buildRequestInfo(requestDottingInfo,
                            editorRequest.getProactivelyTrigger(),
                            TikTokCountNew.isEnterTrigger());

                    SpiritCompletionService.getInstance().submitResult(editorRequest, codeSubscriber,
                            chatInStreamParameters.codeGenerationResult, currentLines, requestInfo, true);
                    // submitResult stored true under the completion's request id; here the request
                    // info's id is set to false once the final result is out.
                    requestCachedMap.put(requestInfo.getRequestId(), false);
                    // 打点 end
                    long totalCost = System.currentTimeMillis() - chatInStreamParameters.respStartTime;
                    // Total duration is measured from the response start time in the stream
                    // parameters and sent as an OpenTelemetry event with fixed attributes.
                    OtlpService.instance(project.getProjectFilePath())
                            .userPromptFinish("user_prompt_finish",
                                    Attributes.builder()
                                            .put("approval_type", "finished")
                                            .put("service.function", "generate")
                                            .put("total_duration_ms", totalCost));

                    // Only a non-blank final snippet is cached, in the project's L1 cache keyed by
                    // the editor's raw above text and trigger type, together with its dotting
                    // info.
                    if (!StringUtil.isEmptyOrSpaces(chatInStreamParameters.codeGenerationResult.getGeneratedSnippet())) {
                        // cache code gen results
                        CacheItemWithDotting cacheItemWithDotting = new CacheItemWithDotting(
                                chatInStreamParameters.codeGenerationResult.getAnswerId(),
                                chatInStreamParameters.codeGenerationResult.getGeneratedSnippet(),
                                chatInStreamParameters.codeGenerationResult.getLanguage(),
                                chatInStreamParameters.codeGenerationResult.getChatSessionId(),
                                editorRequest.getAboveText(),
                                editorRequest.getFollowingText(), extensionId,
                                extensionVersion,
                                requestInfo);

                        // Cached items carry both the above and following text and the extension
                        // id and version, so a cache hit can be published with the same dotting
                        // data.
                        CacheService.getInstance(editorRequest.getProject()).insertL1Cache(
                                editorRequest.getAboveText(),
                                cacheItemWithDotting,
                                editorRequest.getTriggerType()
                        );
                    }
                    // SUCCESS is dotted after the final submit and cache insert, even if extension
                    // processing emptied the snippet.
                    requestDottingInfo.setRequestStatus(RequestStatusType.SUCCESS);
                    DottingService.getInstance(project)
                        .dotCodeGenerationRequest(requestDottingInfo, editorRequest.getProactivelyTrigger(),
                        TikTokCountNew.isEnterTrigger());
                    // When an extension stopped the generation, return skips the no-result check
                    // and the closing timing log; the end-marker path continues to showNoResultTip
                    // and break.
                    if (stopByPostProcess) {
                        return;
                    }
                }

                // Also reached when there was no snippet or no answer id, so the loading inlay is
                // cleared whenever nothing usable was generated.
                showNoResultTip(editor, editorRequest.getProject(), chatInStreamParameters.codeGenerationResult);
                break;
            }
        }
        // Logged after the end marker or when the reader is exhausted, but not on the early
        // returns above.
        log.info("respStartTime is:{}, firstTokenTime is:{}, respEndTime is:{}",
            requestDottingInfo.getRespStartTime(), requestDottingInfo.getFirstTokenTime(),
            requestDottingInfo.getRespEndTime());
    }

    private void handleErrorCode(Editor editor, EditorRequest editorRequest,
            RequestDottingInfoBuilder requestDottingInfo, String code, String msg) {
        Project project = editor.getProject();
        // A blank code means success for this message, and without a project nothing can be
        // dotted.
        if (StringUtils.isBlank(code) || project == null) {
            return;
        }
        // Handle run-time error code
        if (ErrorCode.TIMEOUT.getCode().equals(code)) {
            // Timeout is dotted with the current time as end time and status TIMEOUT; no vote
            // record is sent for it.
            requestDottingInfo.setRespEndTime(System.currentTimeMillis());
            requestDottingInfo.setRequestStatus(RequestStatusType.TIMEOUT);
            DottingService.getInstance(project).dotCodeGenerationRequest(requestDottingInfo,
                    editorRequest.getProactivelyTrigger(),
                    TikTokCountNew.isEnterTrigger());
        } else if (ErrorCode.TOKEN_INVALID_ERROR_CODE.contains(code)) {
            // Any code listed as an invalid token shows the re-login tip instead of being dotted.
            GenerateService.getInstance().showLoginTip(editorRequest, I18nBundle.message("relogin.title"));
        } else if (!ErrorCode.SUCCESS.getCode().equals(code) && !ErrorCode.SENSITIVE.getCode().equals(code)) {
            // Every other code that is neither SUCCESS nor SENSITIVE is dotted as EXCEPTION and
            // also sent to the agent as a vote record.
            requestDottingInfo.setRespEndTime(System.currentTimeMillis());
            requestDottingInfo.setRequestStatus(RequestStatusType.EXCEPTION);
            DottingService.getInstance(project).dotCodeGenerationRequest(requestDottingInfo,
                    editorRequest.getProactivelyTrigger(),
                    TikTokCountNew.isEnterTrigger());

            // The vote record uses the editor's request id and reports zero accepted lines out of
            // the static currentLines from the latest completion chunk.
            VoteAnswerData voteAnswerData = new VoteAnswerData();
            voteAnswerData.setResponseId(SpiritEditorManagerImpl.getRequestId(editor));
            voteAnswerData.setRating(CodeDottingStatusType.EXCEPTION.getType());
            voteAnswerData.setAcceptLines(0);
            voteAnswerData.setTotalLines(currentLines);
            voteAnswerData.setTaskEvent(CodeDottingStatusType.EXCEPTION.getCode(), "");
            voteAnswerData.setChatId(requestDottingInfo.getChatId());
            voteAnswerData.setFilePath(FileUtil.getRelativeFilePath(editorRequest.getProject()));
            // 其余非成功、非敏感的错误码，向 Agent 上报打点
            DottingService.getInstance(project).dotCodeGenToAgent(voteAnswerData);
        }
    }

    /**
     * 取消进度
     */
    private void showNoResultTip(Editor editor, Project project,
        CodeGenerationResult codeGenerationResult) {
        // 当无生成结果时，隐藏loading图标。
        if (!hasGenerateResult(codeGenerationResult)) {
            // closeInlayTip only queues the inlay removal, while the request is cancelled on the
            // status service straight away.
            SpiritCompletionService.getInstance().closeInlayTip(editor);
            EditorStatusService.getInstance().cancelRequest(editor);
        }
    }

    private boolean hasGenerateResult(CodeGenerationResult codeGenerationResult) {
        // A missing result and a snippet of only whitespace both count as no result.
        if (codeGenerationResult == null) {
            return false;
        }
        return !StringUtil.isEmptyOrSpaces(codeGenerationResult.getGeneratedSnippet());
    }

    @Override
    public void submitResult(
        @NotNull EditorRequest editorRequest,
        @NotNull Flow.Subscriber<ReformatCompletion> codeSubscriber,
        CodeGenerationResult codeGenerationResult,
        int currentLines,
        RequestInfo requestInfo,
        boolean isGenerationDone) {
        // A new publisher per call runs on the shared prompt executor; try-with-resources closes
        // it when the method returns, which is after the submit because invokeAndWait blocks until
        // that runs.
        try (SubmissionPublisher<ReformatCompletion> submissionPublisher = new SubmissionPublisher<>(
            PromptExecutors.getExecutor(),
            Flow.defaultBufferSize())) {
            submissionPublisher.subscribe(codeSubscriber);
            try {
                // The publisher is tied to the request's disposable so disposing the request also
                // closes it; if the disposable is already disposed, the registration throws and
                // the block's own close still applies.
                Disposer.register(editorRequest.getDisposable(), submissionPublisher::close);
            } catch (IncorrectOperationException disposed) {
                // The request is disposed already; the publisher still closes with this block.
            }

            // Building and submitting happen on the event dispatch thread under the default
            // modality, and the calling thread waits for them.
            ApplicationManager.getApplication().invokeAndWait(
                () -> {
                    // A cancelled request submits nothing, but the publisher is still closed when
                    // the block ends.
                    if (editorRequest.isCancelled()) {
                        return;
                    }

                    // The final constructor flag is true for ordinary completions and false for
                    // edit suggestions; the caller's line count and done flag pass through
                    // unchanged.
                    ReformatCompletion reformatCompletion = new ReformatCompletion(
                        codeGenerationResult.getGeneratedSnippet(),
                        editorRequest,
                        0,
                        codeGenerationResult.getAnswerId(),
                        "",
                        "",
                        EditorRequestUtil.getLanguage(editorRequest),
                        codeGenerationResult.getChatSessionId(),
                        currentLines,
                        requestInfo,
                        isGenerationDone,
                        codeGenerationResult.getExtensionId(),
                        codeGenerationResult.getExtensionVersion(),
                        !codeGenerationResult.getIsEditSuggestion()
                    );
                    String requestId = reformatCompletion.getRequestId();
                    // Each published completion's request id is marked true before the item
                    // reaches the subscriber.
                    requestCachedMap.put(requestId, true);
                    submissionPublisher.submit(reformatCompletion);
                }, ModalityState.defaultModalityState()
            );
        }
    }

    @Override
    public void cacheCodeGenerationResult(EditorRequest request, CodeGenerationResult codeGenerationResult) {
    }

    /**
     * 关闭内联提示
     *
     * @param editor 编辑器
     */
    @Override
    public void closeInlayTip(Editor editor) {
        // Inlay removal is queued on the event dispatch thread, so this returns before the inlays
        // are gone.
        ApplicationManager.getApplication().invokeLater(() -> CodePromptEditorManager.getInstance().disposeInlays(editor, true));
    }

    /**
     * 获取光标前的文本内容
     */
    private static String getAboveText(Editor editor) {
        // Reads the caret offset and document text inside a read action and also stores the offset
        // in SetConstants; offset 5 in "int x=1;" yields "int x".
        return ApplicationManager.getApplication().runReadAction((Computable<String>) () -> {
            int nowOffset = editor.getCaretModel().getOffset();
            SetConstants.getInstance().setNowOffset(editor.getCaretModel().getOffset());
            return editor.getDocument().getText().substring(0, nowOffset);
        });
    }

    /**
     * 获取光标后的文本内容
     */
    private static String getFollowingText(Editor editor) {
        // Text from the caret to the end of the document, read under a read action; offset 5 in
        // "int x=1;" yields "=1;".
        return ApplicationManager.getApplication().runReadAction((Computable<String>) () -> {
            int nowOffset = editor.getCaretModel().getOffset();
            return editor.getDocument().getText().substring(nowOffset);
        });
    }

    /**
     * Sends the code generation result from local cache to client
     */
    protected void publishCachedCodeGenerationResult(
        EditorRequest editorRequest,
        Flow.Subscriber<ReformatCompletion> codeSubscriber,
        CodeGenerationResult codeGenerationResult) {
        // Cached results are published as finished, using the cached request info and the static
        // currentLines from the latest stream.
        submitResult(editorRequest, codeSubscriber, codeGenerationResult, currentLines,
            codeGenerationResult.getRequestInfo(),
            true);
    }

    private String getRelativePathOfCurrFile(EditorRequest editorRequest) {
        // The substring adds one to drop the path separator: file /proj/src/A.java with base /proj
        // gives src/A.java.
        String currFilePath = editorRequest.getFile().getVirtualFile().getPath();
        String projectBasePath = editorRequest.getProject().getBasePath();
        // A null base path or a path outside the base keeps the absolute path.
        if (projectBasePath != null && currFilePath.startsWith(projectBasePath)) {
            return currFilePath.substring(projectBasePath.length() + 1);
        } else {
            return currFilePath;
        }
    }

    /**
     * 以固定的长度截断用于代码补全的上下文
     *
     * @param isTruncateFromBack true如果从尾部截断上下文，false如果从头部截断上下文
     */
    private String handleCodeGenerationTruncation(String codeSnippet, boolean isTruncateFromBack) {
        // Length 20000 is the cap on both sides; for a 25000-character snippet, the text after the
        // caret keeps characters 0 to 19999, and the text before the caret keeps 5000 to 24999,
        // the part nearest the caret.
        if (isTruncateFromBack) {
            // 截断光标后面的上下文
            return codeSnippet.length() <= 20000
                    ? codeSnippet
                    : codeSnippet.substring(0, 20000);
        } else {
            // 截断光标前面的上下文
            return codeSnippet.length() <= 20000
                    ? codeSnippet
                    : codeSnippet.substring(codeSnippet.length() - 20000);
        }
    }

    private Map<String, Object> constructPostProcessParameters(ChatInStreamParameters chatInStreamParameters,
                                                               CodeGenerationParams codeGenerationParams,
                                                               Map<String, Object> postProcessParaMapping) {
        // A fresh map per call holds the trigger type, both context texts, the whole QuestionBody,
        // its master body and the stream parameters; the shared post-process entries are added
        // last and overwrite any key with the same name.
        Map<String, Object> parameterMapping = new HashMap<>();
        // trigger_type
        String triggerType = codeGenerationParams.getQuestionBody().getTrigger_type();
        parameterMapping.put("trigger_type", triggerType);
        // above_text
        String aboveText = codeGenerationParams.getQuestionBody().getAbove_text();
        parameterMapping.put("above_text", aboveText);
        // below_text
        String belowText = codeGenerationParams.getQuestionBody().getBelow_text();
        parameterMapping.put("below_text", belowText);
        // question_body
        QuestionBody questionBody = codeGenerationParams.getQuestionBody();
        parameterMapping.put("question_body", questionBody);
        String maskerBody = codeGenerationParams.getQuestionBody().getMasterBody();
        parameterMapping.put("master_body", maskerBody);
        parameterMapping.put("inStreamParameters", chatInStreamParameters);
        parameterMapping.putAll(postProcessParaMapping);
        return parameterMapping;
    }
}
