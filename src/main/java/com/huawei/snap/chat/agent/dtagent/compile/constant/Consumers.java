/*
 * Collects the DT agent workflow's side effects as shared functional constants: chat session
 * control and messaging through the per-project ChatMessageManager, OpenTelemetry completion
 * events through OtlpUtil, and request and accept records sent through DottingService.
 * Project-keyed lambdas read state from the project-wide WorkFlowContext and take the session id
 * from Functions.CHAT_ID. The V2 and V3 lambdas instead take a session key, look up its
 * SessionContext and resolve the Project from it. Test file text is always read inside ReadAction,
 * because PSI may only be read with read access. Only CREATE_SESSION and the telemetry lambdas
 * catch every exception; the rest let failures reach the caller.
 */
package com.huawei.snap.chat.agent.dtagent.compile.constant;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.diff.DiffTool;
import com.huawei.codeelf.common.diff.model.BaseDiffContent;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.otlp.OtlpUtil;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.agent.dtagent.compile.generator.AskPlanGeneration;
import com.huawei.snap.chat.agent.dtagent.compile.generator.MyDaemonListener;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.huawei.snap.dotting.model.RequestType;
import com.huawei.snap.dotting.model.TriggerType;
import com.huawei.utcore.common.bean.PentConsumer;
import com.huawei.utcore.common.bean.QuadConsumer;
import com.huawei.utcore.common.bean.SessionContext;
import com.huawei.utcore.common.bean.TriConsumer;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.util.ContentUtil;
import com.huawei.utcore.java.agent.util.DTLogUtils;
import com.huawei.utcore.java.agent.util.SendMessageUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public interface Consumers {

    /**
     * 设置会话结束
     */
    Consumer<Project> SET_DONE = (project) -> ChatMessageManager.getInstance(project).setDone(true);
    /**
     * 设置消息展示
     */
    TriConsumer<Project, String, String> SET_MESSAGES = (project, inputMessage, serverMessage) -> ChatMessageManager
        .getInstance(project)
        .setMessages(inputMessage, serverMessage);

    /**
     * 创建会话
     */
    Consumer<Project> CREATE_SESSION = project -> {
        LogUtil.info("Enter createSession");
        // Starts empty so the failure log below has a value to print when createSessions throws
        // before assigning it.
        String myChatId = "";
        // A fresh trace id is made on every call and handed to createSessions.
        String traceId = TsBotServiceUtil.getNewTraceId();
        try {
            // The returned id becomes the manager's chat id, which Functions.CHAT_ID later returns
            // as the session id of the project-keyed accept and request records.
            myChatId = ChatMessageService.getInstance().createSessions(project, traceId, false);
            ChatMessageManager.getInstance(project).setMyChatId(myChatId);
        } catch (Exception ex) {
            // Failure is logged at info level and swallowed, and setMyChatId is skipped.
            LogUtil.info("createSession fail {}", myChatId, ex);
        }
    };

    /**
     * 发送消息
     */
    BiConsumer<Project, String> SEND_MESSAGE = (project, message) -> ChatMessageManager.getInstance(project).sendChatMessage(message, false, false);

    /**
     * 上报DT智能体完成事件
     */
    TriConsumer<Project, String, AttributesBuilder> OTEL_DTAGENT_COMPLETE = (project, eventName, attributesBuilder) -> {
        // Any exception while gathering fields or logging is caught below, so a telemetry failure
        // does not interrupt the caller's workflow.
        try {
            String userName = LoginService.getInstance().getUserName();
            String userDepart = LoginService.getInstance().getUserDepart();
            String sessionId = CodeAgentKernelService.getInstance(project).getSessionId();
            // Fixed keys go first and the caller's attributes are added last with putAll, so
            // caller entries with the same key take precedence. The tool call count, total time
            // and DT session id come from the project-wide WorkFlowContext, and the model comes
            // from the manager's stored model id.
            AttributesBuilder attributes = Attributes.builder()
                .put("application", PluginInfoUtils.getPluginName())
                .put("plugin_name", PluginInfoUtils.getPluginNameByVersion())
                .put("plugin_version", PluginInfoUtils.getPluginVersion())
                .put("version", CommonUtil.getPluginVersion())
                .put("user_name", userName)
                .put("user_depart", userDepart)
                .put("model", ChatMessageManager.getInstance(project).getMyModelId())
                .put("agent_type", "codeagent_subagent")
                .put("tool_call_count", WorkFlowContext.getInstance(project).getToolRequestCount())
                .put("total_time", WorkFlowContext.getInstance(project).getRespTime())
                .put("dt_session_id", WorkFlowContext.getInstance(project).getDtSessionId())
                .putAll(attributesBuilder.build());
            OtlpUtil.updateServiceName("DTAgent");
            OtlpUtil.logRecord(sessionId, eventName, attributes);
        } catch (Exception e) {
            LogUtil.error("OTEL_DTAGENT_COMPLETE_error", e);
        }
    };

    /**
     * Reports the same event as OTEL_DTAGENT_COMPLETE but attaches it to an existing trace through
     * traceId and parentSpanId. It reads the model from the webview JSON instead of the manager's
     * stored model id.
     */
    PentConsumer<Project, String, AttributesBuilder, String, String> OTEL_DTAGENT_COMPLETE_V2 = (project, eventName, attributesBuilder, traceId, parentSpanId) -> {
        try {
            String userName = LoginService.getInstance().getUserName();
            String userDepart = LoginService.getInstance().getUserDepart();
            String sessionId = CodeAgentKernelService.getInstance(project).getSessionId();
            JSONObject jsonObjectFromWebview = ChatMessageManager.getInstance(project).getJsonObjectFromWebview();
            // When the webview JSON is absent, modelId is null; the model attribute below then
            // falls back to an empty string, as it does for an empty id.
            String modelId = jsonObjectFromWebview != null ? jsonObjectFromWebview.getString("modelId") : null;
            // Fetched once and reused for the three workflow attributes below; a null DT session
            // id is replaced with an empty string.
            WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
            AttributesBuilder attributes = Attributes.builder()
                .put("application", PluginInfoUtils.getPluginName())
                .put("plugin_name", PluginInfoUtils.getPluginNameByVersion())
                .put("plugin_version", PluginInfoUtils.getPluginVersion())
                .put("version", CommonUtil.getPluginVersion())
                .put("user_name", userName)
                .put("user_depart", userDepart)
                .put("model", StringUtils.defaultIfEmpty(modelId, ""))
                .put("agent_type", "codeagent_subagent")
                .put("tool_call_count", workFlowContext.getToolRequestCount())
                .put("total_time", workFlowContext.getRespTime())
                .put("dt_session_id", workFlowContext.getDtSessionId() != null ? workFlowContext.getDtSessionId() : "")
                .putAll(attributesBuilder.build());
            OtlpUtil.updateServiceName("DTAgent");
            OtlpUtil.updateServiceName("CodeAgent3.0");
            OtlpUtil.updateServiceComponent("DTAgent-JetBrains");
            // The trace id and parent span id tie this log record to the caller's span.
            OtlpUtil.logRecord(sessionId, eventName, attributes, traceId, parentSpanId);
        } catch (Exception e) {
            LogUtil.error("OTEL_DTAGENT_COMPLETE_error", e);
        }
    };

    /**
     * Session-scoped twin of OTEL_DTAGENT_COMPLETE_V2. The first argument is a SessionContext key,
     * and the counters, timing and DT session id come from that session's context rather than the
     * project-wide WorkFlowContext, so each session reports its own values.
     */
    PentConsumer<String, String, AttributesBuilder, String, String> OTEL_DTAGENT_COMPLETE_V3 = (sessionKey, eventName, attributesBuilder, traceId, parentSpanId) -> {
        try {
            // Only the Project is taken from the session context; the user, session id and model
            // lookups below still go through project-level services.
            SessionContext sessionContext = SessionContext.getInstance(sessionKey);
            Project project = sessionContext.getProject();
            String userName = LoginService.getInstance().getUserName();
            String userDepart = LoginService.getInstance().getUserDepart();
            String sessionId = CodeAgentKernelService.getInstance(project).getSessionId();
            JSONObject jsonObjectFromWebview = ChatMessageManager.getInstance(project).getJsonObjectFromWebview();
            String modelId = jsonObjectFromWebview != null ? jsonObjectFromWebview.getString("modelId") : null;
            // Unlike V2, dt_session_id is passed exactly as the session context returns it, with
            // no empty-string fallback.
            AttributesBuilder attributes = Attributes.builder()
                .put("application", PluginInfoUtils.getPluginName())
                .put("plugin_name", PluginInfoUtils.getPluginNameByVersion())
                .put("plugin_version", PluginInfoUtils.getPluginVersion())
                .put("version", CommonUtil.getPluginVersion())
                .put("user_name", userName)
                .put("user_depart", userDepart)
                .put("model", StringUtils.defaultIfEmpty(modelId, ""))
                .put("agent_type", "codeagent_subagent")
                .put("tool_call_count", sessionContext.getToolRequestCount())
                .put("total_time", sessionContext.getRespTime())
                .put("dt_session_id", sessionContext.getDtSessionId())
                .putAll(attributesBuilder.build());
            OtlpUtil.updateServiceName("DTAgent");
            OtlpUtil.updateServiceName("CodeAgent3.0");
            OtlpUtil.updateServiceComponent("DTAgent-JetBrains");
            OtlpUtil.logRecord(sessionId, eventName, attributes, traceId, parentSpanId);
        } catch (Exception e) {
            LogUtil.error("OTEL_DTAGENT_COMPLETE_error", e);
        }
    };

    /**
     * 添加问题
     */
    BiConsumer<Project, String> ADD_QUESTION = (project, questionStr) -> {
        DTLogUtils.printConsumerLog(questionStr);
        ChatMessageManager.getInstance(project).addQuestionByClick(questionStr);
    };

    /**
     * 发送流程消息
     */
    TriConsumer<Project, JSONObject, String> PROCEDURE_MESSAGE = (project, proceduresJson, currentProcedure) ->
        SendMessageUtil.sendProcedureMessage(project, proceduresJson, currentProcedure);

    /**
     * 请求模型
     */
    TriConsumer<Project, JSONObject, String> CODE_AGENT_SEND_MODEL_REQUEST_ASYNC = CodeAgentService::sendModelRequestAsync;

    /**
     * Reports the final test file as an EXECUTE accept for requestId, using the chat id as session
     * id. Expects the project's WorkFlowContext to hold a test file.
     */
    TriConsumer<Project, String, Map<Object, Object>> FINAL_ACCEPT_DT_SUBAGENT = (project, requestId, extraParams) -> {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        String sessionId = Functions.CHAT_ID.apply(project);
        // Both the PSI lookup and getText run under ReadAction, since PSI may only be read with
        // read access.
        PsiFile testFile = ReadAction.compute(workFlowContext::getTestFile);
        String finalTestFileContent = ReadAction.compute(testFile::getText);
        // The line count is derived from the same text that is sent as accept content.
        String acceptLines = ContentUtil.getContentLine(finalTestFileContent);

        // extraParams is serialized with fastjson, so the map's entries travel as one JSON object
        // string.
        AcceptInfo acceptInfo = AcceptInfo.builder()
            .requestId(requestId)
            .sessionId(sessionId)
            .acceptType(AcceptType.EXECUTE.name())
            .acceptLines(acceptLines)
            .acceptContent(finalTestFileContent)
            .extraParams(JSONObject.toJSONString(extraParams))
            .build();
        DottingService.getInstance(project).dotAccept(acceptInfo);
    };

    /**
     * Session-keyed version of FINAL_ACCEPT_DT_SUBAGENT. The test file comes from the
     * SessionContext, and the given key itself is reported as the session id in place of the chat
     * id.
     */
    TriConsumer<String, String, Map<Object, Object>> FINAL_ACCEPT_DT_SUBAGENT_V2 = (sessionId, requestId, extraParams) -> {
        SessionContext sessionContext = SessionContext.getInstance(sessionId);
        Project project = sessionContext.getProject();
        PsiFile testFile = ReadAction.compute(sessionContext::getTestFile);
        String finalTestFileContent = ReadAction.compute(testFile::getText);
        String acceptLines = ContentUtil.getContentLine(finalTestFileContent);

        AcceptInfo acceptInfo = AcceptInfo.builder()
            .requestId(requestId)
            .sessionId(sessionId)
            .acceptType(AcceptType.EXECUTE.name())
            .acceptLines(acceptLines)
            .acceptContent(finalTestFileContent)
            .extraParams(JSONObject.toJSONString(extraParams))
            .build();
        DottingService.getInstance(project).dotAccept(acceptInfo);
    };

    /**
     * 打点上报请求
     */
    TriConsumer<Project, String, JSONObject> DOT_REQUEST_DT_SUBAGENT = (project, requestId, extraParams) -> {
        // The original content is always empty, so the SEARCH section of the output below is empty
        // and the whole final file appears as the replacement.
        String oriTestFileContent = "";
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        String output = "";
        String outputLines = "";
        // Without a test file, output and outputLines stay empty and the request is still
        // reported.
        if (workFlowContext.getTestFile() != null) {
            PsiFile testFile = ReadAction.compute(workFlowContext::getTestFile);
            String finalTestFileContent = ReadAction.compute(testFile::getText);
            output = "<<<<<<< SEARCH" + oriTestFileContent + "=======" + finalTestFileContent + ">>>>>>> REPLACE";
            // Newlines and carriage returns become literal backslash sequences so the output fits
            // on one line; each newline turns into two backslash characters followed by n. For a
            // file whose text is a, newline, b, the output becomes <<<<<<<
            // SEARCH=======a\\nb>>>>>>> REPLACE.
            output = output.replace("\n", "\\\\n").replace("\r", "\\\\r");
            outputLines = ContentUtil.getContentLine(finalTestFileContent);
        }
        JSONObject jsonObjectFromWebview = ChatMessageManager.getInstance(project).getJsonObjectFromWebview();
        String inputText = "";
        if (jsonObjectFromWebview != null) {
            try {
                // The user's prompt is read from value[0].value.input in the webview JSON; a
                // JSONException raised along that path is logged below and leaves inputText empty.
                inputText = jsonObjectFromWebview.
                    getJSONArray("value").
                    getJSONObject(0).
                    getJSONObject("value").
                    getString("input");
            } catch (JSONException e) {
                LogUtil.error("Parse webviewJson input error, webviewJson: {}", jsonObjectFromWebview.toJSONString(), e);
            }
        }
        // modelId is null when the webview JSON is absent; here it is not replaced with an empty
        // string as in the telemetry lambdas.
        String modelId = jsonObjectFromWebview != null ? jsonObjectFromWebview.getString("modelId") : null;
        // The input line count is fixed at "0" and the status at SUCCESS whatever the content. The
        // card type here is always dt-agent-subagent, while the V2 version picks it from the
        // session's agent id.
        RequestInfo requestInfo = RequestInfo.builder()
            .requestId(requestId)
            .sessionId(Functions.CHAT_ID.apply(project))
            .userId(LoginService.getInstance().getId())
            .requestType(RequestType.QA.name())
            .version(CommonUtil.getPluginVersion())
            .trigger(TriggerType.COMMENT_SLASH.name())
            .language("Java")
            .cardType("dt-agent-subagent")
            .inputContent(inputText)
            .requestStatus(RequestStatusType.SUCCESS.getValue())
            .modelOutput(output)
            .inputLines("0")
            .outputLines(outputLines)
            .modelId(modelId)
            .extraParams(extraParams.toJSONString())
            .build();
        DottingService.getInstance(project).dotRequest(requestInfo, true, true);
    };

    /**
     * Session-keyed version of DOT_REQUEST_DT_SUBAGENT. The test file and agent id come from the
     * SessionContext, the key is reported as the session id, and the card type follows
     * getCardTypeByAgentId.
     */
    TriConsumer<String, String, JSONObject> DOT_REQUEST_DT_SUBAGENT_V2 = (sessionId, requestId, extraParams) -> {
        String oriTestFileContent = "";
        SessionContext sessionContext = SessionContext.getInstance(sessionId);
        Project project = sessionContext.getProject();
        String output = "";
        String outputLines = "";
        if (sessionContext.getTestFile() != null) {
            PsiFile testFile = ReadAction.compute(sessionContext::getTestFile);
            String finalTestFileContent = ReadAction.compute(testFile::getText);
            // Same empty SEARCH section and newline escaping as the project version.
            output = "<<<<<<< SEARCH" + oriTestFileContent + "=======" + finalTestFileContent + ">>>>>>> REPLACE";
            output = output.replace("\n", "\\\\n").replace("\r", "\\\\r");
            outputLines = ContentUtil.getContentLine(finalTestFileContent);
        }
        JSONObject jsonObjectFromWebview = ChatMessageManager.getInstance(project).getJsonObjectFromWebview();
        String inputText = "";
        if (jsonObjectFromWebview != null) {
            try {
                inputText = jsonObjectFromWebview.
                    getJSONArray("value").
                    getJSONObject(0).
                    getJSONObject("value").
                    getString("input");
            } catch (JSONException e) {
                LogUtil.error("Parse webviewJson input error, webviewJson: {}", jsonObjectFromWebview.toJSONString(), e);
            }
        }
        String modelId = jsonObjectFromWebview != null ? jsonObjectFromWebview.getString("modelId") : null;
        String agentId = sessionContext.getAgentId();
        // For example, an agent id of "dt-agent" in any letter case gives "dt-agent-ut-generate",
        // and anything else gives "dt-agent-subagent".
        String cardType = getCardTypeByAgentId(agentId);
        RequestInfo requestInfo = RequestInfo.builder()
            .requestId(requestId)
            .sessionId(sessionId)
            .userId(LoginService.getInstance().getId())
            .requestType(RequestType.QA.name())
            .version(CommonUtil.getPluginVersion())
            .trigger(TriggerType.COMMENT_SLASH.name())
            .language("Java")
            .cardType(cardType)
            .inputContent(inputText)
            .requestStatus(RequestStatusType.SUCCESS.getValue())
            .modelOutput(output)
            .inputLines("0")
            .outputLines(outputLines)
            .modelId(modelId)
            .extraParams(extraParams.toJSONString())
            .build();
        DottingService.getInstance(project).dotRequest(requestInfo, true, true);
    };

    /**
     * Maps an agent id to the card type used in request records and scene mappings. Only
     * "DT-Agent", matched ignoring case, gets "dt-agent-ut-generate"; null, "CodeAgent" and every
     * other value give "dt-agent-subagent". For example, "dt-agent" returns
     * "dt-agent-ut-generate", while "DT_Agent" returns the default.
     */
    static String getCardTypeByAgentId(String agentId) {
        if (agentId == null) {
            // agentId 为空时返回默认卡片类型
            return "dt-agent-subagent";
        }
        // DT-Agent 使用 DT 卡片类型
        if ("DT-Agent".equalsIgnoreCase(agentId)) {
            return "dt-agent-ut-generate";
        }
        // CodeAgent gets the same card type as the fallback below.
        if ("CodeAgent".equalsIgnoreCase(agentId)) {
            return "dt-agent-subagent";
        }
        return "dt-agent-subagent";
    }

    /**
     * 打点会话工具调用
     */
    BiConsumer<Project, Map<Object, Object>> DOT_REQUEST_DT_SUBAGENT_TOOL = (project, extraParams) -> {
        // The caller's map is modified in place: these keys, sceneMapping and requestId are added
        // to it before serialization, so the caller sees them afterwards.
        extraParams.put("toolType", "function_call");
        extraParams.put("gpt", "DT-Agent");
        extraParams.put("isAgent", true);
        JSONObject sceneMapping = new JSONObject();
        sceneMapping.put("secondary", "产业DT生成");
        sceneMapping.put("tertiary", "DT智能体生成");
        sceneMapping.put("cardtype", "dt-agent-subagent");
        sceneMapping.put("source", Functions.DEPART.apply(""));
        sceneMapping.put("scene", "代码类场景");
        sceneMapping.put("primary", "DT生成");
        extraParams.put("sceneMapping", sceneMapping);
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        // extraParams carries the workflow's metric request id, while the reported request itself
        // gets a new random id below.
        extraParams.put("requestId", workFlowContext.getMetricRequestId());
        JSONObject jsonObjectFromWebview = ChatMessageManager.getInstance(project).getJsonObjectFromWebview();
        String modelId = jsonObjectFromWebview != null ? jsonObjectFromWebview.getString("modelId") : null;
        // The request id is a fresh UUID with its dashes removed, so
        // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000 and each
        // tool call is its own record. The session id is the workflow's sub-session id rather than
        // the chat id, and the input content is empty because only the tool call's extraParams are
        // reported.
        RequestInfo requestInfo = RequestInfo.builder()
            .requestId(UUID.randomUUID().toString().replaceAll("-", ""))
            .sessionId(workFlowContext.getSubSessionId())
            .userId(LoginService.getInstance().getId())
            .requestType(RequestType.QA.name())
            .version(CommonUtil.getPluginVersion())
            .trigger(TriggerType.COMMENT_SLASH.name())
            .language("Java")
            .cardType("dt-agent-subagent")
            .inputContent("")
            .requestStatus(RequestStatusType.SUCCESS.getValue())
            .modelId(modelId)
            .extraParams(JSONObject.toJSONString(extraParams))
            .build();
        DottingService.getInstance(project).dotRequest(requestInfo, true, true);
    };

    /**
     * 打点会话工具调用 - V2
     * 使用会话级上下文
     */
    BiConsumer<String, Map<Object, Object>> DOT_REQUEST_DT_SUBAGENT_TOOL_V2 = (sessionId, extraParams) -> {
        // The card type is resolved first because it is used both in sceneMapping and in the
        // RequestInfo.
        SessionContext sessionContext = SessionContext.getInstance(sessionId);
        String agentId = sessionContext.getAgentId();
        String cardType = getCardTypeByAgentId(agentId);
        // As in the project version, the caller's map gains these keys in place.
        extraParams.put("toolType", "function_call");
        extraParams.put("gpt", "DT-Agent");
        extraParams.put("isAgent", true);
        JSONObject sceneMapping = new JSONObject();
        sceneMapping.put("secondary", "产业DT生成");
        sceneMapping.put("tertiary", "DT智能体生成");
        sceneMapping.put("cardtype", cardType);
        sceneMapping.put("source", Functions.DEPART.apply(""));
        sceneMapping.put("scene", "代码类场景");
        sceneMapping.put("primary", "DT生成");
        extraParams.put("sceneMapping", sceneMapping);
        extraParams.put("requestId", sessionContext.getMetricRequestId());

        // The Project is needed only for the webview model id and the DottingService instance.
        Project project = sessionContext.getProject();
        JSONObject jsonObjectFromWebview = ChatMessageManager.getInstance(project).getJsonObjectFromWebview();
        String modelId = jsonObjectFromWebview != null ? jsonObjectFromWebview.getString("modelId") : null;
        // The session key is reported directly as the session id, where the project version uses
        // the workflow's sub-session id.
        RequestInfo requestInfo = RequestInfo.builder()
            .requestId(UUID.randomUUID().toString().replaceAll("-", ""))
            .sessionId(sessionId)
            .userId(LoginService.getInstance().getId())
            .requestType(RequestType.QA.name())
            .version(CommonUtil.getPluginVersion())
            .trigger(TriggerType.COMMENT_SLASH.name())
            .language("Java")
            .cardType(cardType)
            .inputContent("")
            .requestStatus(RequestStatusType.SUCCESS.getValue())
            .modelId(modelId)
            .extraParams(JSONObject.toJSONString(extraParams))
            .build();
        DottingService.getInstance(project).dotRequest(requestInfo, true, true);
    };

    /**
     * 请求生成计划（为当前选中的方法）
     */
    Consumer<Project> ASK_PLAN = project -> new AskPlanGeneration(project).execute(new JSONObject(), project);

    /**
     * 展示测试文件修复前（左）与修复后（右）的差异
     */
    QuadConsumer<Project, String, String, String> SHOW_DIFF = (project, leftContent, filePath, rightContent) ->
        ApplicationManager.getApplication().invokeLater(() -> DiffTool.showDiff(project,
            new BaseDiffContent(filePath, "Before", "After", leftContent, rightContent)));

    /**
     * 文件分析结束后按状态继续工作流
     */
    QuadConsumer<Project, VirtualFile, JSONObject, String> CREATE_LISTENER = MyDaemonListener::createMyDaemonListener;

    /**
     * 上报一次差异采纳：采纳内容为新内容，行数为新内容的行数
     */
    PentConsumer<Project, String, Pair<String, String>, String, Map<Object, Object>> DIFF_ACCEPT =
        (project, requestId, contents, acceptType, extraParams) -> {
            // acceptType falls back to INSERT when it is null or empty. Both the lines and the
            // content come from the pair's second element, the new text, and the first element is
            // not read here.
            AcceptInfo acceptInfo = AcceptInfo.builder()
                .requestId(requestId)
                .sessionId(Functions.CHAT_ID.apply(project))
                .acceptType(StringUtils.defaultIfEmpty(acceptType, AcceptType.INSERT.name()))
                .acceptLines(ContentUtil.getContentLine(contents.getSecond()))
                .acceptContent(contents.getSecond())
                .extraParams(JSONObject.toJSONString(extraParams))
                .build();
            DottingService.getInstance(project).dotAccept(acceptInfo);
        };

    /**
     * 上报最终采纳的测试文件内容
     */
    QuadConsumer<Project, String, String, Map<Object, Object>> FINAL_ACCEPT =
        (project, requestId, content, extraParams) -> {
            // Works like FINAL_ACCEPT_DT_SUBAGENT, except that the content is passed in rather
            // than read from the test file.
            AcceptInfo acceptInfo = AcceptInfo.builder()
                .requestId(requestId)
                .sessionId(Functions.CHAT_ID.apply(project))
                .acceptType(AcceptType.EXECUTE.name())
                .acceptLines(ContentUtil.getContentLine(content))
                .acceptContent(content)
                .extraParams(JSONObject.toJSONString(extraParams))
                .build();
            DottingService.getInstance(project).dotAccept(acceptInfo);
        };

    /**
     * 上报 DT-Agent 请求：模型输出为最终测试文件内容，最后一个参数为响应结束时间
     */
    PentConsumer<Project, String, String, JSONObject, Long> DOT_REQUEST = (project, requestId, output, extraParams, respEndTime) -> {
        JSONObject jsonObjectFromWebview = ChatMessageManager.getInstance(project).getJsonObjectFromWebview();
        String modelId = jsonObjectFromWebview != null ? jsonObjectFromWebview.getString("modelId") : null;
        // The card type is fixed to dt-agent-ut-generate and output lines are counted from the
        // given output. respEndTime is turned into text with String.valueOf, so a null value is
        // sent as "null".
        RequestInfo requestInfo = RequestInfo.builder()
            .requestId(requestId)
            .sessionId(Functions.CHAT_ID.apply(project))
            .userId(LoginService.getInstance().getId())
            .requestType(RequestType.QA.name())
            .version(CommonUtil.getPluginVersion())
            .trigger(TriggerType.COMMENT_SLASH.name())
            .language("Java")
            .cardType("dt-agent-ut-generate")
            .requestStatus(RequestStatusType.SUCCESS.getValue())
            .modelOutput(output)
            .inputLines("0")
            .outputLines(ContentUtil.getContentLine(output))
            .modelId(modelId)
            .respEndTime(String.valueOf(respEndTime))
            .extraParams(extraParams.toJSONString())
            .build();
        DottingService.getInstance(project).dotRequest(requestInfo, true, true);
    };

    /**
     * 把工具调用 JSON 转为模型输出加入列表
     */
    static Consumer<JSONObject> getModelOutPutConsumer(List<ModelOutPut> modelOutPutList) {
        // Each call converts one tool call JSON to ModelOutPut with fastjson and appends it, so
        // the list keeps the order of the calls.
        return toolCall -> modelOutPutList.add(toolCall.toJavaObject(ModelOutPut.class));
    }

    /**
     * 同上，并把列表作为会话消息的输出
     */
    static Consumer<JSONObject> getModelOutPutConsumer(List<ModelOutPut> modelOutPutList, ChatMessage chatMessage) {
        // The appending consumer runs before the one chained by andThen, so after every tool call
        // the message's output is set to the same list, which by then already holds that call.
        return getModelOutPutConsumer(modelOutPutList).andThen(toolCall -> chatMessage.setOutput(modelOutPutList));
    }
}
