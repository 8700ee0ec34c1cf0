/*
 * Defines the contract shared by chat tools: hooks for permissions, preview, rollback and
 * execution that do nothing by default, and helpers for building result payloads, logging accept
 * events, refreshing files and sending the next request. AskFollowupQuestion uses it by building a
 * ToolResult, running dotSave in the background and ending with sendModelRequest.
 */
package com.huawei.snap.chat.tool;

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
     * The two %s slots take the tool name first and then the user's feedback.
     */
    String REJECT_PROMPT_TEMPLATE = "Tool %s was interrupted and not executed because the user refused to execute the tool. The user's feedback is %s. Please continue to complete the task based on the user's feedback.";

    String EXEC_SUCCESS_VALUE_TEMPLATE = "The %s tool is successfully executed.";

    /**
     * 获取权限
     */
    default void getPermissions() {
    }

    /**
     * 预览执行结果
     * 
     * @param project 项目引用
     */
    default void preview(ModelOutPut toolUse, JSONObject params, Project project) {
    }

    /**
     * This overload also receives a dotting info builder, and it does nothing by default, like the
     * other preview.
     */
    default void preview(ModelOutPut toolUse, JSONObject params, Project project, RequestDottingInfoBuilder requestDottingInfo) {
    }

    /**
     * 回退
     */
    default void rollback() {
    }

    /**
     * 执行工具，子类实现具体执行逻辑
     * 
     * @param messageObj messageObj
     */
    default void execute(JSONObject messageObj, Project project) {
    }

    /**
     * 统一处理sendModelRequest
     *
     * @param project project
     * @param requestBody requestBody
     */
    default void sendModelRequest(Project project, String requestBody) {
        // The request body is handed to the project's chat manager as a JSON string.
        ChatMessageManager.getInstance(project).addQuestionByClick(requestBody);
    }

    /**
     * 构建包含类型和值的响应消息JSON字符串
     *
     * @param type 消息类型
     * @param value 消息值
     */
    default String buildResponseMessage(String type, Object value) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type);
        jsonObject.put("value", value);
        // The output is {"type":...,"value":...}. fastjson leaves out null values by default, so a
        // null value yields only the type key.
        return JSONObject.toJSONString(jsonObject);
    }

    /**
     * excType and excResult are serialized together into the result field, so that field holds
     * nested JSON text, while arguments stays exactly the string the caller passes.
     */
    default ToolResult buildToolExcResult(String excType, String excResult, String arguments, String toolName) {
        ToolExecuteResult toolExecuteResult = new ToolExecuteResult();
        toolExecuteResult.setType(excType);
        toolExecuteResult.setExcResult(excResult);
        ToolResult toolResult = new ToolResult();
        toolResult.setName(toolName);
        toolResult.setResult(JSONObject.toJSONString(toolExecuteResult));
        toolResult.setArguments(arguments);
        return toolResult;
    }

    default void dotSave(JSONObject data, String saveContent, @NotNull Project project, boolean isDiffContent) {
        String requestId = data.getString("requestId");
        // Double-brace initialization creates an anonymous HashMap subclass holding one key,
        // toolType, taken from the message's type field.
        HashMap<Object, Object> extraParams = new HashMap<Object, Object>() {
            {
                put("toolType", data.getString("type"));
            }
        };
        // The event is keyed by the message's requestId and the current chat id with type EXECUTE,
        // and its line count comes from saveContent together with the diff flag.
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

    default AgentToolResult buildAgentToolExcResult(JSONObject toolResult, String result) {
        AgentToolResult agentToolResult = new AgentToolResult();
        agentToolResult.setName(toolResult.getString("name"));
        agentToolResult.setArguments(toolResult.getJSONObject("arguments"));
        agentToolResult.setResult(result);
        // The status is approve only when status equals "ok", and a missing or different value
        // counts as reject.
        agentToolResult.setStatus(Objects.equals(toolResult.getString("status"), "ok") ?
                StatusEnum.APPROVE.getStatus() : StatusEnum.REJECT.getStatus());
        agentToolResult.setFeedback(toolResult.getString("feedback"));
        return agentToolResult;
    };

    /**
     * 后置执行回调刷新界面UI
     */
    default void refreshOpenFiles() {
        SaveAndSyncHandler.getInstance().refreshOpenFiles();
        // Passing true makes the local file system refresh asynchronously, so edits a tool made on
        // disk appear in the IDE without blocking the caller.
        LocalFileSystem.getInstance().refresh(true);
    }

    /**
     * 构建执行成功返回值
     * @param jsonObject jsonObject
     * @return 执行成功返回值
     */
    default String buildExecuteSuccessValue(JSONObject jsonObject) {
        // A missing name field is formatted as "null", giving "The null tool is successfully
        // executed."
        String toolName = jsonObject.getString("name");
        return String.format(EXEC_SUCCESS_VALUE_TEMPLATE, toolName);
    }

    /**
     * 根据工具名构建执行成功返回值
     * @param toolName 工具名
     * @return 执行成功返回值
     */
    default String buildExecuteSuccessValue(String toolName) {
        return String.format(EXEC_SUCCESS_VALUE_TEMPLATE, toolName);
    }
}
