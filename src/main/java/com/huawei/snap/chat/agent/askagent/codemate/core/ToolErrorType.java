/*
 * Classifies why a tool call failed; each constant carries a short English description read
 * through getDescription, and ToolResult.error stores one in the ToolError it builds.
 */
package com.huawei.snap.chat.agent.askagent.codemate.core;

/**
 * 工具错误类型
 */
public enum ToolErrorType {
    INVALID_PARAMS("Invalid parameters"),
    TOOL_NOT_REGISTERED("Tool not registered"),
    EXECUTION_CANCELLED("Execution cancelled"),
    EXECUTION_FAILED("Execution failed"),
    FILE_NOT_FOUND("File not found"),
    FILE_READ_FAILURE("File read failure"),
    FILE_WRITE_FAILURE("File write failure"),
    TARGET_IS_DIRECTORY("Target is a directory"),
    PATH_NOT_FOUND("Path not found"),
    PATH_NOT_DIRECTORY("Path is not a directory"),
    PATH_NOT_IN_WORKSPACE("Path is not in the workspace"),
    /**
     * The two ripgrep entries keep a missing ripgrep apart from a run of it that fails.
     */
    RIPGREP_NOT_FOUND("ripgrep not found"),
    RIPGREP_EXECUTION_ERROR("ripgrep execution error"),
    INVALID_REGEX("Invalid regular expression"),
    IO_ERROR("I/O error"),
    PROJECT_IS_INVALIDATE("Project is invalid"),
    COMMAND_NOT_EXIST("Command does not exist"),
    COMMAND_NOT_ALLOWED("Command not allowed"),
    TERMINAL_NOT_ALLOWED("Terminal not allowed"),
    SHELL_EXECUTE_ERROR("Shell execution error"),
    USER_REJECT_ERROR("Rejected by the user"),
    UNKNOWN("Unknown error");

    /**
     * Fixed text for each constant, separate from the free-form message a ToolError carries next
     * to its type.
     */
    private final String description;

    ToolErrorType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
