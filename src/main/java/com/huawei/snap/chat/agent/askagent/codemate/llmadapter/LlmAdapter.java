package com.huawei.snap.chat.agent.askagent.codemate.llmadapter;

import com.huawei.snap.chat.agent.askagent.codemate.ToolRegistry;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolResult;

import java.util.List;
import java.util.Map;

/**
 * LLM Adapter Interface
 */
public interface LlmAdapter {
    
    /**
     * Get tool definitions in LLM format
     * 
     * @param toolRegistry The tool registry
     * @return Tool definitions in LLM-specific format
     */
    List<Map<String, Object>> getToolDefinitions(ToolRegistry toolRegistry);
    
    /**
     * Parse tool call from LLM response
     * 
     * @param llmResponse The LLM response
     * @return Tool call request, or null if no tool call
     */
    ToolCallRequest parseToolCall(Map<String, Object> llmResponse);
    
    /**
     * Format tool result for LLM
     * 
     * @param toolCallId The tool call ID
     * @param result The tool result
     * @return LLM message format
     */
    Map<String, Object> formatToolResult(String toolCallId, ToolResult result);
    
    /**
     * Check if LLM response contains tool call
     * 
     * @param llmResponse The LLM response
     * @return True if contains tool call
     */
    boolean hasToolCall(Map<String, Object> llmResponse);
    
    /**
     * Get all tool calls from LLM response (for multiple tool calls)
     * 
     * @param llmResponse The LLM response
     * @return List of tool call requests
     */
    List<ToolCallRequest> getAllToolCalls(Map<String, Object> llmResponse);
}
