package com.huawei.snap.chat.agent.askagent.codemate.core;

/**
 * Confirmation type.
 *
 */
public enum ConfirmationType {
    /**
     * Informational confirmation only.
     */
    INFO,

    /**
     * File edit confirmation.
     */
    EDIT,

    /**
     * Command execution confirmation.
     */
    EXECUTE,

    /**
     * MCP tool confirmation.
     */
    MCP,

    /**
     * Dangerous operation confirmation.
     */
    DANGER
}
