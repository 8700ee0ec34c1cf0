package com.huawei.snap.chat.agent.askagent.codemate.auth;

import com.huawei.snap.chat.agent.askagent.codemate.core.ToolKind;

import java.util.Map;

/**
 * Policy engine interface for authorization decisions.
 * Controls which tools are allowed, denied, or require user confirmation.
 */
public interface PolicyEngine {
    
    /**
     * Evaluate if a tool execution is allowed.
     * 
     * @param toolName Tool name
     * @param kind Tool kind
     * @param params Tool parameters
     * @return Policy decision (ALLOW, DENY, or ASK_USER)
     */
    PolicyDecision evaluate(String toolName, ToolKind kind, Map<String, Object> params);
    
    /**
     * Record a decision for future evaluations.
     * 
     * @param toolName Tool name
     * @param always Whether to always apply this decision
     */
    default void recordAllowDecision(String toolName, boolean always) {
        // Default: no-op
    }
    
    /**
     * Reset all recorded decisions.
     */
    default void reset() {
        // Default: no-op
    }
}
