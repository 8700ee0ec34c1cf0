package com.huawei.snap.dotting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.code.completions.InlayMessage;
import com.huawei.snap.code.completions.PromptCompletionType;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.CodeCompletionTime;
import com.huawei.snap.dotting.model.CodeHubTelemetryAcceptContent;
import com.huawei.snap.dotting.model.KeyPhaseTimeType;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.dotting.model.RequestType;
import com.huawei.snap.dotting.model.TriggerType;
import com.huawei.snap.dotting.model.VoteAnswerData;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collect dot information
 */
public abstract class DottingService {
    private static final Logger log = LoggerFactory.getLogger(DottingService.class);

    protected Project project;

    protected static final int MAX_WAIT_TIME_COUNT = 200;

    /**
     * requestId-RequestInfo
     */
    Map<String, RequestInfo> requestInfoMap = Collections.synchronizedMap(new HashMap<>());

    RequestInfo codeRequestInfo;

    protected long codeFirstRenderTime;

    protected long codeLastRenderTime;

    protected String modelOutput;

    protected String outputLines;

    private CodeCompletionTime codeCompletionTime;

    private long preprocessStartTime;

    private long preprocessEndTime;

    /**
     * flag to mark if code completion data truncated by block or return
     */
    private boolean isCompleteBlockTruncate;

    protected static final String UT_TOTAL_CASES_PARAM = "utTotalCasesCount";

    /**
     * flag to control the develop mode
     */
    private boolean isCodeExtensionDevelopMode = false;

    private boolean isUtExtensionDevelopMode = false;

    protected Boolean isKiaRepo = false;

    protected Map<String, Boolean> isKiaRepoList = new HashMap<>();

    public void setIsKiaRepoList(String requestId, boolean isKia) {
        isKiaRepoList.put(requestId, isKia);
    }

    public void checkIsKiaRepoByRequestId(String requestId){
        // Leaves isKiaRepo unchanged when the request id was never registered.
        if(isKiaRepoList.containsKey(requestId)){
            this.isKiaRepo = isKiaRepoList.get(requestId);
        }
    }

    // Constructor injection
    DottingService(Project project) {
        this.project = project;
    }

    /**
     * Get class instance
     */
    @NotNull
    public static DottingService getInstance(@NotNull Project project) {
        return project.getService(DottingService.class);
    }

    /**
     * Configure dot request information, and configure chat as default rendering frame
     *
     * @param requestInfo Request Information
     * @param isChatRequest   Is chat request
     */
    public void dotRequest(@NotNull RequestInfo requestInfo, boolean isChatRequest) {
        dotRequest(requestInfo, isChatRequest, true);
    }

    /**
     * Configure dot request information
     *
     * @param requestInfo       Request Information
     * @param isChatRequest         Is chat request
     * @param shouldDotRender Should dot rendering
     */
    public abstract void dotRequest(@NotNull RequestInfo requestInfo, boolean isChatRequest, boolean shouldDotRender);

    /**
     * Update chat webview rendering start time
     * @param params {@link JSONObject} value Start time of rendering
     */
    public void updateChatFirstRenderTime(JSONObject params) {
        String requestId = params.getString("requestId");
        long firstRenderTime = params.getLongValue("value");
        log.info("Chat firstRenderTime is:{}", firstRenderTime);
        // Render updates may arrive before the request itself is recorded, so each updater creates
        // a partial entry keyed by the request id when none exists yet.
        if (requestInfoMap.containsKey(requestId)) {
            requestInfoMap.get(requestId).setFirstRenderTime(firstRenderTime);
        } else {
            requestInfoMap.put(requestId, RequestInfo.builder().firstRenderTime(firstRenderTime).build());
        }
    }

    /**
     * Update chat webview rendering completion time
     * @param requestId Request id
     * @param lastRenderTime End time of rendering
     */
    public void updateChatLastRenderTime(String requestId, long lastRenderTime) {
        log.info("Chat last renderTime is:{}", lastRenderTime);
        if (requestInfoMap.containsKey(requestId)) {
            requestInfoMap.get(requestId).setLastRenderTime(lastRenderTime);
        } else {
            requestInfoMap.put(requestId, RequestInfo.builder().lastRenderTime(lastRenderTime).build());
        }
    }

    /**
     * Update chat code block count
     * @param requestId Request id
     * @param params {@link JSONObject} value Code block count in each response
     */
    public void updateCodeSnippetCnt(String requestId, JSONObject params) {
        int codeSnippetCnt = params.getIntValue("codeSnippetCnt");
        // Negative counts are ignored and leave any stored count unchanged.
        if (codeSnippetCnt < 0) {
            return;
        }
        if (requestInfoMap.containsKey(requestId)) {
            RequestInfo requestInfo = requestInfoMap.get(requestId);
            requestInfo.setCodeSnippetCnt(codeSnippetCnt);
        } else {
            requestInfoMap.put(requestId, RequestInfo.builder().codeSnippetCnt(codeSnippetCnt).build());
        }
    }

    /**
     * Update model output data
     * @param requestId Request id
     * @param jsonMessage {@link JSONObject} Response information
     */
    public void updateChatRenderOutput(String requestId, JSONObject jsonMessage) {
        String modelOutput = jsonMessage.getString("renderOutput");
        int outputLines = jsonMessage.getIntValue("renderCodeLines");
        int renderCodeCharacters = jsonMessage.getIntValue("renderCodeCharacters");
        if (requestInfoMap.containsKey(requestId)) {
            RequestInfo requestInfo = requestInfoMap.get(requestId);
            // The previous model output is kept as the origin output before being overwritten; on
            // first creation both fields hold the same new output.
            requestInfo.setOriginModelOutput(requestInfo.getModelOutput());
            requestInfo.setModelOutput(modelOutput);
            requestInfo.setOutputLines(String.valueOf(outputLines));
            requestInfo.setTotalCodeCharacters(renderCodeCharacters);

        } else {
            requestInfoMap.put(
                requestId,
                RequestInfo.builder()
                    .originModelOutput(modelOutput)
                    .modelOutput(modelOutput)
                    .outputLines(String.valueOf(outputLines))
                    .totalCodeCharacters(renderCodeCharacters)
                    .build());
        }
    }

    public void updateInlineChatRenderOutput(String traceId, String modelOutput, int outputLines, List<JSONObject> diffInfo) {
        if (requestInfoMap.containsKey(traceId)) {
            RequestInfo requestInfo = requestInfoMap.get(traceId);
            requestInfo.setOriginModelOutput(requestInfo.getModelOutput());
            requestInfo.setModelOutput(modelOutput);
            requestInfo.setOutputLines(String.valueOf(outputLines));
            requestInfo.setLastRenderTime(System.currentTimeMillis());
            requestInfo.setDiffInfo(diffInfo);
        } else {
            requestInfoMap.put(traceId, RequestInfo.builder()
                    .originModelOutput(modelOutput)
                    .modelOutput(modelOutput)
                    .outputLines(String.valueOf(outputLines))
                    .lastRenderTime(System.currentTimeMillis())
                    .diffInfo(diffInfo)
                    .build());
        }
    }

    /**
     * Update first rendering time for code completion
     * @param renderTime Internal rendering start time
     */
    public void updateCodeFirstRenderTime(long renderTime){
        log.info("Code first renderTime is:{}", renderTime);
        codeFirstRenderTime = renderTime;
    }

    /**
     * Update last rendering time for code completion
     * @param renderTime Internal rendering end time
     */
    public void updateCodeLastRenderTime(long renderTime){
        log.debug("Code last renderTime is:{}", renderTime);
        codeLastRenderTime = renderTime;
    }

    /**
     * Update model output data
     *
     * @param inlayMessages InlayMessage model output list
     */
    public void updateModelOutputData(List<InlayMessage> inlayMessages) {
        // Joins the rendered inlay pieces into one string; BLOCK pieces start on a new line, other
        // pieces are appended directly. For example, an inline piece "a" followed by a block of
        // ["b","c"] gives "a\nb\nc".
        String renderedModelOutput = "";
        for (int i = 0; i < inlayMessages.size(); i++) {
            InlayMessage inlayMessage = inlayMessages.get(i);
            String text = String.join("\n", inlayMessage.getText());
            // Pieces with no text lines add nothing, not even the leading newline of a block.
            if (!inlayMessage.getText().isEmpty()) {
                if (inlayMessage.getType() == PromptCompletionType.BLOCK) {
                    renderedModelOutput += "\n" + text;
                } else {
                    renderedModelOutput += text;
                }
            }
        }
        this.modelOutput = renderedModelOutput;
        // Calculate rendering code lines
        this.outputLines = DottingUtil.getContentLine(this.modelOutput);
    }

    /**
     * Update Time-consuming periods
     *
     * @param timeCost Time cost
     * @param keyPhaseTimeType Time-consuming phase type to be distinguished
     */
    public void updateKeyPhaseTimeCost(long timeCost, KeyPhaseTimeType keyPhaseTimeType) {}

    /**
     * Set plugin extension type
     * @param extensionType Extension type, fill in ut or chat or codeCompletion
     */
    public void setExtensionType(String extensionType) {}

    /**
     * Wait for chat last render time update
     */
    public void waitForChatLastRenderTimeUpdate(String requestId) {
        int count = 0;
        RequestInfo info;
        // Polls every 10 ms for at most MAX_WAIT_TIME_COUNT rounds, so the wait gives up after
        // about 200 x 10 = 2000 ms even if no render time arrives; the caller then reads whatever
        // has been stored so far.
        while (count++ < MAX_WAIT_TIME_COUNT && ((info = requestInfoMap.get(requestId)) == null
            || info.getLastRenderTime() == 0L)) {
            try {
                // An interrupt is logged and swallowed, and the loop keeps polling, so the
                // interrupt status of the thread is lost and the wait still runs to its bound.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                log.error("update chat lastRenderTime failed: {}", e.getMessage());
            }
        }
    }

    /**
     * Get first render time
     * @param isChatRequest Chat request or code completion request
     * @param requestId Request id
     */
    public long getFirstRenderTime(boolean isChatRequest, String requestId) {
        // Chat timings are tracked per request id, while code completion uses a single shared pair
        // of fields, so only one completion can be timed at a time.
        if (isChatRequest) {
            return requestInfoMap.containsKey(requestId) ? requestInfoMap.get(requestId).getFirstRenderTime() : 0L;
        }
        return codeFirstRenderTime;
    }

    /**
     * Get last render time
     * @param isChatRequest Chat request or code completion request
     * @param requestId Request id
     */
    public long getLastRenderTime(boolean isChatRequest, String requestId) {
        if (isChatRequest) {
            return requestInfoMap.containsKey(requestId) ? requestInfoMap.get(requestId).getLastRenderTime() : 0L;
        }
        return codeLastRenderTime;
    }

    /**
     * Get model output
     * @param requestId Request id
     */
    public String getModelOutput(String requestId) {
        return requestInfoMap.containsKey(requestId) ? requestInfoMap.get(requestId).getModelOutput() : "";
    }

    /**
     * Get output lines
     * @param requestId Request id
     */
    public String getOutputLines(String requestId) {
        return requestInfoMap.containsKey(requestId) ? requestInfoMap.get(requestId).getOutputLines() : "0";
    }

    /**
     * get total code characters
     *
     * @param requestId request id
     * @return total the number of code Characters
     */
    public int getTotalCodeCharacters(String requestId) {
        return requestInfoMap.containsKey(requestId) ? requestInfoMap.get(requestId).getTotalCodeCharacters() : 0;
    }

    /**
     * Reset all dot information
     * @param isChatRequest Chat request or code completion request
     * @param requestId Request id
     */
    public void resetDottingInfo(boolean isChatRequest, String requestId) {
        // For chat only the entry for this request is removed; for code completion only the two
        // render times are zeroed and the other completion fields stay.
        if (isChatRequest) {
            requestInfoMap.remove(requestId);
            return;
        }
        codeFirstRenderTime = 0L;
        codeLastRenderTime = 0L;
    }

    /**
     * The agent collects which code snippets was accepted, accept the modified code
     */
    public void dotAccept(@NotNull AcceptInfo acceptInfo){}

    /**
     * Build the request info from the collected dotting info; returns null by default
     * @param requestDottingInfo info for building a {@link RequestInfo}
     * @return The collected data of user interaction process
     */
    public RequestInfo setRequestInfo(RequestDottingInfoBuilder requestDottingInfo) {
        return setRequestInfo(requestDottingInfo, false);
    }

    /**
     * Build the request info from the collected dotting info; returns null by default
     * @param requestDottingInfo info for building a {@link RequestInfo}
     * @param isInlineChat is inline request
     * @return The collected data of user interaction process
     */
    public RequestInfo setRequestInfo(RequestDottingInfoBuilder requestDottingInfo, boolean isInlineChat) {
        // The base class builds nothing; subclasses that record requests must override this.
        return null;
    }

    /**
     * get user depth
     * @return String user depth, empty by default
     */
    public String getUserDepth() {
        return "";
    }

    /**
     * Report plugin information
     */
    public void reportPluginInfo() {}

    /**
     * Dotting to chat agent
     * @param message original message
     * @param chatId chat session id
     */
    public void dottingAccept(String message, String chatId){
        dotAcceptToChatAgent(message);
    }

    /**
     * Dotting to chat agent
     * @param message The vote and accept information
     */
    protected void dotAcceptToChatAgent(String message) {
        try {
            JSONObject jsonObjectMessage = JSONObject.parseObject(message);
            String action = jsonObjectMessage.getString("acceptType");
            // Re-answer and share actions are not reported as accepts; every other action is
            // posted with a LIKE rating.
            if ("REANSWER".equals(action) || "SHARE".equals(action)) {
                return;
            }
            VoteAnswerData answerData = new VoteAnswerData();
            answerData.setRating("LIKE");
            answerData.setAction(action);
            answerData.setResponseId(jsonObjectMessage.getString("requestId"));
            answerData.setTotalLines(jsonObjectMessage.getIntValue("totalLines"));
            answerData.setAcceptLines(jsonObjectMessage.getIntValue("acceptedLines"));
            answerData.setTotalCodeCharacters(jsonObjectMessage.getIntValue("totalCodeCharacters"));
            answerData.setAcceptedCodeCharacters(jsonObjectMessage.getIntValue("acceptedCodeCharacters"));
            // The code block index is sent only when the message carries one, so answers without
            // code operations leave it unset.
            if (jsonObjectMessage.get("index") != null) {
                // Only set after code operation
                answerData.setCodeBlockIndex(jsonObjectMessage.getIntValue("index"));
            }
            postAfterVoteForAnswer(answerData);
        } catch (JSONException e) {
            log.error("dotAcceptToChatAgent error: {}", e.getMessage());
        }
    }

    /**
     * dot when user manually stops answering
     */
    public void dottingStop(String originAnswerId, boolean isInline) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            VoteAnswerData answerData = new VoteAnswerData();
            answerData.setResponseId(originAnswerId);
            answerData.setRating("INTERRUPT");
            // Before user stopping response, chat should have returned enough output lines
            waitForChatLastRenderTimeUpdate(originAnswerId);
            // getOutputLines returns "0" when no entry exists, but a stored entry holding a
            // non-numeric or null line count makes this parse throw, and the vote is then never
            // posted.
            answerData.setTotalLines(Integer.valueOf(getOutputLines(originAnswerId)));
            answerData.setTotalCodeCharacters(getTotalCodeCharacters(originAnswerId));
            // Internal builds keep the per-request entry after a stop, so later updates for the
            // same request still find it; other builds drop it here, before posting.
            if (!VersionUtil.isInternal()) {
                resetDottingInfo(true, originAnswerId);
            }
            postAfterVoteForAnswer(answerData);
        });
    }

    /**
     * Report interactive feedback for statistics
     */
    public void postAfterVoteForAnswer(@NotNull VoteAnswerData answerData) {
        dotToAgent(answerData, true);
    }

    public void dotCodeGenerationRequest(
        RequestDottingInfoBuilder requestDottingInfo, boolean proactivelyTrigger, boolean isEnterTrigger) {}

    public RequestInfo buildRequestInfo(RequestDottingInfoBuilder requestDottingInfo, boolean proactivelyTrigger,
        boolean isEnterTrigger) {
        return RequestInfo.builder()
            .requestId(requestDottingInfo.getRequestId())
            .userId(LoginService.getInstance().getId())
            .language(requestDottingInfo.getLanguage())
            .requestType(RequestType.EDITOR.name())
            .version(CommonUtil.getPluginVersion())
            .trigger(proactivelyTrigger
                ? TriggerType.SHORTCUT_KEYS.name()
                : isEnterTrigger ? TriggerType.ENTER.name() : TriggerType.AUTO_TRIGGER.name())
            .requestStatus(requestDottingInfo.getRequestStatus() == null
                ? ""
                : requestDottingInfo.getRequestStatus().getValue())
            .modelOutput(
                StringUtil.isEmptyOrSpaces(requestDottingInfo.getModelOutput()) ? "" : requestDottingInfo.getModelOutput())
            .outputLines(
                DottingUtil.getContentLine(
                    StringUtil.isEmptyOrSpaces(requestDottingInfo.getModelOutput())
                        ? ""
                        : requestDottingInfo.getModelOutput()))
            .respEndTime(String.valueOf(requestDottingInfo.getRespEndTime()))
            .respStartTime(String.valueOf(requestDottingInfo.getRespStartTime()))
            .sessionId(requestDottingInfo.getChatId())
            .cardType("code-generate")
            .modelId(requestDottingInfo.getModelId())
            .inputContent(requestDottingInfo.getInputContent())
            .build();
    }

    public void dotCodeGenToAgent(VoteAnswerData answerData) {
        dotToAgent(answerData, false);
    }

    /**
     * Dot to agent
     * @param answerData The vote and accept information
     * @param isChatRequest Chat request or code generation request
     */
    private void dotToAgent(VoteAnswerData answerData, boolean isChatRequest) {
        // Posting happens off the calling thread, and any failure is only logged, so a failed
        // report never reaches the caller.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                String url = isChatRequest ? TsBotServiceUtil.getVoteUrl() : TsBotServiceUtil.getCodeDotUrl();
                Map<String, String> headers = getHeaders(isChatRequest);
                // Create tracing information
                String traceId = TsBotServiceUtil.getCurrentTraceId();
                headers.put("x-ot-trace-id", traceId);
                TypeReference<Map<String, Object>> typeReference = new TypeReference<Map<String, Object>>() {};
                // Round-trips the bean through JSON to get a plain map body, so the field names
                // sent are those the JSON serializer produces for VoteAnswerData.
                Map<String, Object> body = JSON.parseObject(
                    JSON.toJSONString(answerData),
                    typeReference.getType(), new Feature[0]);
                Pair<Integer, String> response = RequestService.getInstance().applySyncPost(
                    url, headers, body, isChatRequest ? AgentType.AGENT_CHAT : AgentType.AGENT_CODE);
                log.debug("Dot to {} response is:{}",
                    isChatRequest ? AgentType.AGENT_CHAT.getType() : AgentType.AGENT_CODE.getType(),
                    JSON.toJSONString(response, true));
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        });
    }

    /**
     * Dot to agent
     * @param sessionMsg chatRequest.metadata
     * @param curChatMessageManager chatManager
     */
    public void dotToAgentRecordRequest(JSONObject sessionMsg, ChatMessageManager curChatMessageManager) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                String url = TsBotServiceUtil.getChatRequestUrl();
                Map<String, String> headers = getHeaders(true);

                TypeReference<Map<String, Object>> typeReference = new TypeReference<Map<String, Object>>() {};
                JSONObject bodyJson = new JSONObject();
                bodyJson.put("chat_id", sessionMsg.get("sessionID"));
                bodyJson.put("request_id", sessionMsg.get("messageID"));
                // The request time is formatted in the zone from the bundle key
                // env.config.timezone, while the response time below uses the JVM default zone of
                // SimpleDateFormat, so the two stamps can differ in zone.
                bodyJson.put("request_time",
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                        .withZone(ZoneId.of(CommonBundle.message("env.config.timezone")))
                        .format(Instant.ofEpochMilli(curChatMessageManager.getTriggerTime())));
                bodyJson.put("response_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                bodyJson.put("task", "plan-execute");
                Map<String, Object> body = JSON.parseObject(
                    JSON.toJSONString(bodyJson),
                    typeReference.getType(), new Feature[0]);
                Pair<Integer, String> response = RequestService.getInstance().applySyncPost(
                    url, headers, body, AgentType.AGENT_CHAT);
                log.debug("Dot to {} response is:{}",
                    AgentType.AGENT_CHAT.getType(),
                    JSON.toJSONString(response, true));
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        });
    }

    /**
     * Dot to codehub
     * @param networkZone network zone
     * @param acceptContentList : accept code list
     */
    public void dotToCodeHub(String networkZone, List<CodeHubTelemetryAcceptContent> acceptContentList) {}

    /**
     * get headers
     * @param isChatRequest request type
     * @return headers
     */
    public abstract Map<String, String> getHeaders(boolean isChatRequest);

    public RequestInfo getCodeRequestInfo() {
        return codeRequestInfo;
    }

    public String getModelOutput() {
        return modelOutput;
    }
    public String getOutputLines() {
        return outputLines;
    }

    public CodeCompletionTime getCodeCompletionTime() {
        return codeCompletionTime;
    }

    public void setCodeCompletionTime(CodeCompletionTime codeCompletionTime) {
        this.codeCompletionTime = codeCompletionTime;
    }

    public long getPreprocessStartTime() {
        return preprocessStartTime;
    }

    public void setPreprocessStartTime(long preprocessStartTime) {
        this.preprocessStartTime = preprocessStartTime;
    }

    public long getPreprocessEndTime() {
        return preprocessEndTime;
    }

    public void setPreprocessEndTime(long preprocessEndTime) {
        this.preprocessEndTime = preprocessEndTime;
    }

    public boolean isCompleteBlockTruncate() {
        return isCompleteBlockTruncate;
    }

    public void setCompleteBlockTruncate(boolean completeBlockTruncate) {
        isCompleteBlockTruncate = completeBlockTruncate;
    }

    public boolean isCodeExtensionDevelopMode() {
        return isCodeExtensionDevelopMode;
    }

    public void setCodeExtensionDevelopMode(boolean codeExtensionDevelopMode) {
        isCodeExtensionDevelopMode = codeExtensionDevelopMode;
    }

    public boolean isUtExtensionDevelopMode() {
        return isUtExtensionDevelopMode;
    }

    public void setUtExtensionDevelopMode(boolean utExtensionDevelopMode) {
        isUtExtensionDevelopMode = utExtensionDevelopMode;
    }

    public Boolean getIsKiaRepo() {
        return isKiaRepo;
    }

    public void setIsKiaRepo(Boolean kiaRepo) {
        isKiaRepo = kiaRepo;
    }
}
