/*
 * Lists the tools the ask agent can call, each paired with the snake_case name string that
 * getToolName returns.
 */
package com.huawei.snap.chat.agent.askagent.codemate;

/**
 * 问答 agent 的工具类型
 */
public enum ToolsType {
    WRITE_TO_FILE("write_to_file"),
    READ_FILE("read_file"),
    REPLACE_IN_FILE("replace_in_file"),
    LIST_FILES("list_files"),
    SEARCH_FILES("search_files"),
    EXECUTE_COMMAND("execute_command"),
    ASK_FOLLOWUP_QUESTION("ask_followup_question"),
    PLAN_MODE_RESPOND("plan_mode_respond"),
    SWITCH_MODE("switch_mode");

    /**
     * Wire name of the tool, kept apart from the constant name so that callers can match on the
     * lowercase string.
     */
    private final String toolName;

    ToolsType(String toolName) {
        this.toolName = toolName;
    }

    public String getToolName() {
        return toolName;
    }
}
