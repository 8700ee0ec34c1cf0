/*
 * Declares the contract for agent tools: each implementer supplies permission acquisition,
 * rollback and execution, and may override the two preview hooks, which do nothing by default. The
 * default helpers shape results and talk to the IDE. buildResponseMessage wraps a type/value pair
 * as JSON. buildToolExcResult nests a serialized ToolExecuteResult inside a ToolResult.
 * buildAgentToolExcResult turns a result object's status into approve or reject. sendModelRequest
 * posts text to the project's chat manager, dotSave reports an execute-type acceptance for the
 * current chat session, and refreshOpenFiles resyncs the IDE with disk.
 */
package com.huawei.snap.chat.agent.askagent.codemate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.model.StatusEnum;
import com.huawei.snap.chat.model.ToolExecuteResult;
import com.huawei.snap.chat.model.ToolResult;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.ide.SaveAndSyncHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;

import java.util.HashMap;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public interface BashTool {

    /**
     * Two %s slots, filled in order by the tool name and then the user's feedback text.
     */
    String REJECT_PROMPT_TEMPLATE = "Tool %s was interrupted and not executed because the user refused to execute the tool. The "
        + "user's feedback is %s. Please continue to complete the task based on the user's feedback.";

    /**
     * One %s slot for the tool name, so "grep" yields "The grep tool is successfully executed."
     */
    String EXEC_SUCCESS_VALUE_TEMPLATE = "The %s tool is successfully executed.";

    /**
     * 获取权限
     */
    void getPermissions();

    /**
     * 服务器命令结果之后工具继续执行的预览
     */
    default void preview(ModelOutPut toolUse, JSONObject params, Project project) {
    }

    /**
     * 服务命令之前的工具预览
     */
    default void preview(ModelOutPut toolUse, JSONObject params, Project project,
        RequestDottingInfoBuilder requestDottingInfo) {
    }

    /**
     * 回退操作
     */
    void rollback();

    /**
     * 执行工具的执行操作
     */
    void execute(JSONObject jsonObject, Project project);

    /**
     * 将执行命令的 result 发送给服务端，等待回复
     *
     * @param project project
     * @param message message
     */
    default void sendModelRequest(Project project, String message) {
        // The message is added as if the user had clicked to ask it, so any reply comes back
        // through the chat manager, not through a return value.
        ChatMessageManager.getInstance(project).addQuestionByClick(message);
    }

    /**
     * 创建工具执行结果
     *
     * @param type    返回类型
     * @param content 内容
     * @return JSON 字符串
     */
    default String buildResponseMessage(String type, Object content) {
        JSONObject modelRequest = new JSONObject();
        // For example, type "text" with content "done" serializes to
        // {"type":"text","value":"done"}, and an object content is nested as JSON.
        modelRequest.put("type", type);
        modelRequest.put("value", content);
        return JSONObject.toJSONString(modelRequest);
    }

    /**
     * 构建命令执行的内部结果
     *
     * @param excType      执行结果类型 成功/失败
     * @param excResult    执行结果
     * @param arguments    执行命令
     * @param executeValue 工具名称
     * @return ToolResult
     */
    default ToolResult buildToolExcResult(String excType, String excResult, String arguments, String executeValue) {
        ToolExecuteResult toolExecuteResult = new ToolExecuteResult();
        toolExecuteResult.setType(excType);
        toolExecuteResult.setExcResult(excResult);
        ToolResult toolResult = new ToolResult();
        toolResult.setName(executeValue);
        // The result field holds ToolExecuteResult already serialized to a string, so a reader
        // must parse it a second time to reach type and excResult.
        toolResult.setResult(JSONObject.toJSONString(toolExecuteResult));
        toolResult.setArguments(arguments);
        return toolResult;
    }

    /**
     * 上报采纳打点
     */
    default void dotSave(JSONObject messageObj, String saveContent, @NotNull Project project, boolean isDiffContent) {
        // fastjson getString returns null for a missing key, so the acceptance record then carries
        // a null request id.
        String requestId = messageObj.getString("requestId");
        // 额外的信息
        HashMap<Object, Object> extraParams = new HashMap<>() {{
            put("toolType", messageObj.getString("type"));
        }};
        AcceptInfo acceptInfo = AcceptInfo.builder()
            .requestId(requestId)
            .sessionId(ChatMessageManager.getInstance(project).getMyChatId())
            .acceptType(AcceptType.EXECUTE.name())
            .acceptLines(DottingUtil.getReplaceContentLine(saveContent, isDiffContent))
            .acceptContent(saveContent)
            .extraParams(JSON.toJSONString(extraParams))
            .build();
        DottingService.getInstance(project).dotAccept(acceptInfo);
    }

    /**
     * 构建命令执行的内部结果
     *
     * @param resultObject resultObject
     * @param excResult    执行结果
     * @return AgentToolResult
     */
    default AgentToolResult buildAgentToolExcResult(JSONObject resultObject, String excResult) {
        AgentToolResult toolResult = new AgentToolResult();
        toolResult.setName(resultObject.getString("name"));
        toolResult.setArguments(resultObject.getJSONObject("arguments"));
        toolResult.setResult(excResult);
        // Only the exact string "ok" approves, while a missing status, null, or a different case
        // such as "OK" all map to reject.
        toolResult.setStatus(Objects.equals(resultObject.getString("status"), "ok") ? StatusEnum.APPROVE.getStatus() : StatusEnum.REJECT.getStatus());
        toolResult.setFeedback(resultObject.getString("feedback"));
        return toolResult;
    }

    /**
     * 刷新工程文件
     */
    default void refreshOpenFiles() {
        // 刷新所有文档
        SaveAndSyncHandler.getInstance().refreshOpenFiles();
        // Passing true asks IntelliJ to refresh the local file system asynchronously, so changes
        // may not be visible as soon as this returns.
        LocalFileSystem.getInstance().refresh(true);
    }

    /**
     * 构建工具返回值
     *
     * @param resResult 工具结果
     * @return 工具返回值
     */
    default String buildExecuteSuccessValue(JSONObject resResult) {
        // A missing "name" gives null, which String.format renders as the word "null" in the
        // message.
        String executeValue = resResult.getString("name");
        return String.format(EXEC_SUCCESS_VALUE_TEMPLATE, executeValue);
    }

    /**
     * 构建执行命令返回值
     *
     * @param executeValue executeValue
     * @return executeValue
     */
    default String buildExecuteSuccessValue(String executeValue) {
        // Uses the same template as the JSONObject overload, for callers that already hold the
        // tool name.
        return String.format(EXEC_SUCCESS_VALUE_TEMPLATE, executeValue);
    }
}
