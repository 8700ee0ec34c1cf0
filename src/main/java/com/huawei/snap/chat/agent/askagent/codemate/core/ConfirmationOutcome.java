package com.huawei.snap.chat.agent.askagent.codemate.core;

/**
 * User's choice in response to a confirmation request.
 *
 */
public enum ConfirmationOutcome {
    /**
     * Proceed with this operation only.
     */
    PROCEED_ONCE,

    /**
     * Always allow this operation in the future.
     */
    PROCEED_ALWAYS,

    /**
     * Always allow this MCP server in the future.
     */
    PROCEED_ALWAYS_SERVER,

    /**
     * Always allow this MCP tool in the future.
     */
    PROCEED_ALWAYS_TOOL,

    /**
     * Modify the proposed change before proceeding.
     */
    MODIFY_AND_PROCEED,

    /**
     * Cancel the operation.
     */
    CANCEL;

    /**
     * Check if this outcome allows the operation to proceed.
     */
    public boolean isApproved() {
        // Every outcome except CANCEL counts as approval, including MODIFY_AND_PROCEED; any new
        // constant is approved unless handled here.
        return this != CANCEL;
    }

    /**
     * Check if this outcome should be remembered for future use.
     */
    public boolean shouldRemember() {
        // PROCEED_ONCE and MODIFY_AND_PROCEED are approved but not remembered.
        return this == PROCEED_ALWAYS ||
                this == PROCEED_ALWAYS_SERVER ||
                this == PROCEED_ALWAYS_TOOL;
    }
}
