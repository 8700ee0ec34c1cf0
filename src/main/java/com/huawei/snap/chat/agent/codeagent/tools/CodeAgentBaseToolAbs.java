/*
 * Base class for code-agent tools and a static registry that maps each tool name to one shared
 * instance. Callers look up a tool by name and call execute. sendExeResult then writes the result
 * into the task parameters of the previous model request and sends that request back to the model.
 * sendMsgToView shows text only while the chat is still running. dotSave reports an accepted
 * execution to the dotting service unless a subclass turns reporting off through shouldDot. Diff
 * cleanup and default no-op hooks are also shared here.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.CodeAgentToolTypeEnum;
import com.huawei.snap.chat.agent.codeagent.util.BuildToolResultUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.codebasecore.service.CodeBaseService;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.project.Project;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CodeAgent工具类
 */
public abstract class CodeAgentBaseToolAbs implements ICodeAgentBaseTool {
    private static final Logger log = LoggerFactory.getLogger(CodeAgentBaseToolAbs.class);
    /**
     * This map is filled once, during class initialization, and is shared by all callers, so each
     * tool instance is reused across projects and requests.
     */
    public static final Map<String, CodeAgentBaseToolAbs> Tool_MAP = new HashMap<>();

    static {
        // Each enum constant's class is created through its no-argument constructor. If two
        // constants share a tool name, the later one overwrites the earlier one.
        for (CodeAgentToolTypeEnum codeAgentToolTypeEnum : CodeAgentToolTypeEnum.values()) {
            try {
                Tool_MAP.put(codeAgentToolTypeEnum.getToolName(),
                    (CodeAgentBaseToolAbs) codeAgentToolTypeEnum.getClazz().getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                // A failed instantiation is only logged, so that tool name is simply missing from
                // the map.
                log.error("CodeAgentBaseTool execute error : {}", e.getMessage(), e);
            }
        }
    }

    @Override
    public void getPermissions() {
    }

    @Override
    public void preview(ModelOutPut toolUse, JSONObject params, Project project, RequestDottingInfoBuilder requestDottingInfo) {
    }

    @Override
    public abstract String execute(JSONObject toolUse, Project project, JSONObject responseMessage);

    @Override
    public void dotSave(JSONObject data, String saveContent, @NotNull Project project, boolean isDiffContent) {
        // Returns early when shouldDot answers TRUE. The default FALSE means reporting happens.
        if (shouldDot()) {
            return;
        }
        String requestId = data.getString("requestId");
        HashMap<Object, Object> extraParams = new HashMap<Object, Object>() {{
            this.put("toolType", data.getString("type"));
        }};
        // codebase打点参数
        if (CodeBaseService.getInstance().checkCodeAgentCodebaseSearchEnable(project)) {
            // The codebase context entry is added only when codebase search is enabled for the
            // project.
            extraParams.put("contexts", JSONArray.parseArray("[{\"count\":1,\"type\":\"codebase\"}]"));
        }
        // The session id is the chat currently open in the window, not a chat id taken from data.
        // The accepted line count is computed from saveContent, taking into account whether it is
        // diff content.
        AcceptInfo acceptInfo = AcceptInfo.builder().requestId(requestId)
            .sessionId(ChatMessageManager.getInstance(project).getMyChatId()).acceptType(AcceptType.EXECUTE.name())
            .acceptLines(DottingUtil.getReplaceContentLine(saveContent, isDiffContent)).acceptContent(saveContent)
            .extraParams(JSON.toJSONString(extraParams)).build();
        DottingService.getInstance(project).dotAccept(acceptInfo);
    }

    /**
     * 执行完成发送消息到模型
     *
     * @param project 当前project
     * @param toolResult 上一次请求数据
     * @param excResult 执行结果
     * @param requestBody 上次请求数据
     * @param chatId 请求sessionID
     */
    public void sendExeResult(Project project, JSONObject toolResult, String excResult, JSONObject requestBody, String chatId) {
        // The single execution result is wrapped in a one-element array, which replaces any
        // earlier tool_result.
        JSONArray objects = new JSONArray();
        // 构建tool执行结果
        objects.add(BuildToolResultUtil.buildAgentToolExcResult(toolResult, excResult));
        // taskParameters must be present in requestBody; otherwise the put on the next line fails.
        JSONObject taskJsonObj = requestBody.getJSONObject("taskParameters");
        // 将tool结果写入任务参数
        taskJsonObj.put("tool_result", objects);
        // The updated parameters are stored back as a JSON string, and that string is what the
        // model request carries.
        requestBody.put("taskParameters", taskJsonObj.toJSONString());
        // 向模型发送tool_result
        CodeAgentService.getInstance(project).sendModelRequest(project, requestBody, chatId);
    }

    /**
     * 向前端发送消息
     *
     * @param project 当前project
     * @param msg 待发送的消息
     * @param request 请求数据，包含chatId
     */
    protected void sendMsgToView(Project project, String msg, JSONObject request) {
        CodeAgentService codeAgentService = CodeAgentService.getInstance(project);
        // If the open chat id is null, the equals call below throws.
        String currentRunningChatId = ChatMessageManager.getInstance(project).getMyChatId();
        // 会话停止或者请求的会话和当前窗口会话不一致不在对外部返回结果
        if (!codeAgentService.getCurrentChatStopAnswer()
         && currentRunningChatId.equals(request.getString("chatId"))) {
            ChatMessageManager.getInstance(project).sendChatMessage(msg, false, false);
        }
    }

    /**
     * 用给定结果替换请求中的tool结果
     *
     * @param requestBody 请求模型数据
     * @param objects 包含结果的tool结果列表
     */
    private void initToolResult(JSONObject requestBody, JSONArray objects) {
        JSONObject taskJsonObj = requestBody.getJSONObject("taskParameters");
        JSONArray toolResults = taskJsonObj.getJSONArray("tool_result");
        // When tool_result is missing or empty, or its first entry is null, the request is left
        // unchanged.
        if (CollectionUtils.isEmpty(toolResults)) {
            return;
        }
        JSONObject toolResult = toolResults.getJSONObject(0);
        if (Objects.isNull(toolResult)) {
            return;
        }
        // objects must hold at least one entry, because only its first result string is used.
        toolResult.put("result",  objects.getJSONObject(0).getString("result"));
        // Any entries after the first are discarded, leaving a one-element list.
        taskJsonObj.put("tool_result", Arrays.asList(toolResult));
        requestBody.put("taskParameters", taskJsonObj.toJSONString());
    }

    /**
     * 关闭diff界面
     *
     * @param project 当前project
     */
    protected void closeDiff(Project project) {
        DiffView diffView = CodeAgentService.getInstance(project).getDiffView();
        if (Objects.nonNull(diffView)) {
            // The diff is closed before the view is disposed.
            diffView.closeDiff();
            diffView.dispose();
            log.info("diff close success");
        }
    }

    /**
     * 默认是要打点
     *
     * @return false 打点 true 不打点
     */
    protected Boolean shouldDot() {
        // Subclasses override this to return TRUE when their executions should not be reported.
        return Boolean.FALSE;
    }

    /**
     * Always true here; subclasses can override it.
     */
    public Boolean isDefaultExecute() {
        return true;
    }
}
