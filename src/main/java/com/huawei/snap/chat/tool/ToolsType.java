/*
 * Lists the tool names the model may call, each flagged by whether the plugin side runs it;
 * getPluginTools turns the flagged ones into a JSON list in declaration order.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 工具类型：模型以 XML 标签调用的工具名
 */
public enum ToolsType {
    WRITE_TO_FILE("write_to_file", true),
    READ_FILE("read_file", true),
    REPLACE_IN_FILE("replace_in_file", true),
    LIST_FILES("list_files", true),
    SEARCH_FILES("search_files", true),
    EXECUTE_COMMAND("execute_command", true),
    ASK_FOLLOWUP_QUESTION("ask_followup_question", true),
    PLAN_MODE_RESPOND("plan_mode_respond", true),
    SHOW_PLAN("show_plan", true),
    CODEBASE_SEARCH("codebase_search", true),
    QUERY_FILE_FROM_CODEBASE("query_file_from_codebase", true),
    USE_MCP_TOOL("use_mcp_tool", true),
    SWITCH_MODE("switch_mode", true),
    UPDATE_TODO_LIST("update_todo_list", true),
    OPEN_FUNCTION("open_function", true),
    /**
     * These last two are false, so getPluginTools leaves them out.
     */
    ATTEMPT_COMPLETION("attempt_completion", false),
    UPDATE_RESULT("update_result", false);

    private final String toolName;

    /**
     * 是否由插件侧执行
     */
    private final boolean pluginTool;

    ToolsType(String toolName, boolean pluginTool) {
        this.toolName = toolName;
        this.pluginTool = pluginTool;
    }

    /**
     * The name as the model writes it; the replace tool compares each tool result's name against
     * this string.
     */
    public String getToolName() {
        return toolName;
    }

    /**
     * 插件侧执行的工具列表，每项为 {"tool_name": 工具名}
     *
     * @return 工具列表
     */
    public static JSONArray getPluginTools() {
        // Example: of the 17 constants, 15 have pluginTool true, giving 15 objects such as
        // {"tool_name": "read_file"} in declaration order.
        JSONArray tools = new JSONArray();
        for (ToolsType type : values()) {
            if (type.pluginTool) {
                JSONObject tool = new JSONObject();
                tool.put("tool_name", type.toolName);
                tools.add(tool);
            }
        }
        return tools;
    }
}
