package com.huawei.snap.chat.agent.askagent.codemate.auth;

/**
 * Policy decision result.
 */
public enum PolicyDecision {
    /** Allow tool execution */
    ALLOW,
    
    /** Deny tool execution */
    DENY,
    
    /** Require user confirmation */
    ASK_USER
}
