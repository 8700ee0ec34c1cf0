package com.huawei.snap.chat.agent.askagent.codemate.impl;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.snap.chat.agent.askagent.codemate.core.BaseDeclarativeTool;
import com.huawei.snap.chat.agent.askagent.codemate.core.BaseToolInvocation;
import com.huawei.snap.chat.agent.askagent.codemate.core.CancellationToken;
import com.huawei.snap.chat.agent.askagent.codemate.core.MapParamsSupport;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolErrorType;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolEventCallback;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolInvocation;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolKind;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolResult;
import com.huawei.snap.chat.agent.askagent.codemate.core.ValidationResult;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * 更新待办事项列表的工具
 * 用于在智能体执行任务过程中更新任务状态
 */
public class UpdateTodoListTool extends BaseDeclarativeTool<UpdateTodoListTool.Params, ToolResult>
    implements MapParamsSupport<UpdateTodoListTool.Params> {

    /**
     * Tool identifier, reused in the result map and in error results.
     */
    public static final String NAME = "update_todo_list";

    private final Project project;

    /**
     * Project may be null; in that case the tool flag is not set, but the list is still returned.
     */
    public UpdateTodoListTool(@Nullable Project project) {
        super(
            NAME,
            "UpdateTodoList",
            "Updates and displays the todo list to show the execution status of each subtask.\n" +
            "This tool provides visual feedback on task progress during execution.\n" +
            "Supports marking tasks as completed, pending, or in progress.\n",
            ToolKind.EXECUTE,
            createSchema()
        );
        this.project = project;
    }

    private static Map<String, Object> createSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");

        Map<String, Object> properties = new LinkedHashMap<>();

        Map<String, Object> todosProperty = new LinkedHashMap<>();
        todosProperty.put("type", "string");
        todosProperty.put("description", "Todo items with status indicators, formatted as a string with each item on a new line.");
        properties.put("todos", todosProperty);

        schema.put("properties", properties);
        schema.put("required", List.of("todos"));

        return schema;
    }

    @Override
    protected ValidationResult validateParams(Params params) {
        String todos = params.getTodos();
        if (StringUtils.isBlank(todos)) {
            return ValidationResult.error("todos is required and cannot be empty");
        }
        return ValidationResult.valid();
    }

    @Override
    protected ToolInvocation<Params, ToolResult> createInvocation(Params params) {
        return new UpdateTodoListInvocation(params, project);
    }

    @Override
    public Params convertParams(Map<String, Object> params) {
        return Params.fromMap(params);
    }

    /**
     * 参数类，使用 @JsonProperty 包装
     */
    @Data
    public static class Params {
        @JsonProperty("todos")
        private String todos;

        public static Params fromMap(Map<String, Object> map) {
            Params params = new Params();
            if (map.containsKey("todos")) {
                Object todosObj = map.get("todos");
                if (todosObj != null) {
                    // Non-string values are converted with String.valueOf, e.g. a list arrives as
                    // its toString text such as "[a, b]".
                    params.setTodos(String.valueOf(todosObj));
                }
            }
            return params;
        }
    }

    private static class UpdateTodoListInvocation extends BaseToolInvocation<Params, ToolResult> {

        private final Project project;

        /**
         * Carries only the parameters and the project; nothing is stored between invocations.
         */
        UpdateTodoListInvocation(Params params, Project project) {
            super(params, NAME, "UpdateTodoList");
            this.project = project;
        }

        @Override
        public String getDescription() {
            return "";
        }

        @Override
        protected ToolResult doExecute(CancellationToken token) throws Exception {
            return doExecute(token, null);
        }

        @Override
        protected ToolResult doExecute(CancellationToken token, ToolEventCallback eventCallback) throws Exception {
            // Catches every exception, including one from ChatMessageManager, and reports it as
            // EXECUTION_FAILED with the exception's message.
            try {
                return doUpdateTodoList(token, eventCallback);
            } catch (Exception e) {
                return ToolResult.error(
                    "Error updating todo list: " + e.getMessage(),
                    NAME,
                    ToolErrorType.EXECUTION_FAILED
                );
            }
        }

        private ToolResult doUpdateTodoList(CancellationToken token, ToolEventCallback eventCallback) throws Exception {
            String todos = params.getTodos();
            // 仅在有project时设置tool_flag
            if (project != null) {
                ChatMessageManager.getInstance(project).setToolFlag(true);
            }
            Map<String, Object> listMap = new HashMap<>();
            listMap.put("todos", todos);
            listMap.put("message", "Todo list updated successfully");
            // Wraps the list and a fixed success message under content_object in the V3 result
            // format shared by the other tools.
            Map<String, Object> map = Map.of(
                "name", NAME,
                "protocol_version", "V3",
                "content_object", listMap
            );

            return ToolResult.success(map, NAME, "V3");
        }

    }

}
