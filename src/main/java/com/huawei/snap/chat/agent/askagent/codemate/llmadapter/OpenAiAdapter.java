/*
 * Converts between the tool registry and OpenAI-style chat-completion maps. Tool declarations go
 * out in request bodies. Tool calls are read from the first choice's message, or from a top-level
 * tool_calls list. Results go back as "tool" role messages. Call arguments arrive as a JSON string
 * and are parsed into a map by one shared Jackson mapper, which is the only state the adapter
 * holds.
 */
package com.huawei.snap.chat.agent.askagent.codemate.llmadapter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.snap.chat.agent.askagent.codemate.ToolRegistry;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * OpenAI-compatible format adapter
 */
public class OpenAiAdapter implements LlmAdapter {
    
    /**
     * This single mapper is reused for every arguments string and is never reconfigured after it
     * is created.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    
    @Override
    public List<Map<String, Object>> getToolDefinitions(ToolRegistry toolRegistry) {
        // The registry's declarations are returned unchanged, so they must already be in OpenAI
        // tool shape.
        return toolRegistry.getFunctionDeclarations();
    }
    
    @Override
    public ToolCallRequest parseToolCall(Map<String, Object> llmResponse) {
        List<ToolCallRequest> toolCalls = getAllToolCalls(llmResponse);
        // Only the first successfully parsed call is returned; null means none parsed, which
        // includes the case where every entry failed.
        return toolCalls.isEmpty() ? null : toolCalls.get(0);
    }
    
    @Override
    public List<ToolCallRequest> getAllToolCalls(Map<String, Object> llmResponse) {
        // The returned list is never null; it stays empty when no call is found or none parses.
        List<ToolCallRequest> toolCalls = new ArrayList<>();
        
        // Handle different response formats
        if (llmResponse.containsKey("choices")) {
            // Only the first choice is examined, and the later ones are ignored. The casts are
            // unchecked, so a value of another type throws ClassCastException here instead of
            // yielding an empty list.
            List<Map<String, Object>> choices = (List<Map<String, Object>>) llmResponse.get("choices");
            if (!choices.isEmpty()) {
                Map<String, Object> choice = choices.get(0);
                Map<String, Object> message = (Map<String, Object>) choice.get("message");
                
                if (message != null && message.containsKey("tool_calls")) {
                    List<Map<String, Object>> toolCallsList = (List<Map<String, Object>>) message.get("tool_calls");
                    
                    // Entries that parseToolCallObject rejects are dropped, so the result can be
                    // shorter than the tool_calls list.
                    for (Map<String, Object> toolCall : toolCallsList) {
                        ToolCallRequest request = parseToolCallObject(toolCall);
                        if (request != null) {
                            toolCalls.add(request);
                        }
                    }
                }
            }
        } else if (llmResponse.containsKey("tool_calls")) {
            // Handle direct tool_calls format
            List<Map<String, Object>> toolCallsList = (List<Map<String, Object>>) llmResponse.get("tool_calls");
            // Entries here are filtered the same way as in the choices branch.
            for (Map<String, Object> toolCall : toolCallsList) {
                ToolCallRequest request = parseToolCallObject(toolCall);
                if (request != null) {
                    toolCalls.add(request);
                }
            }
        }
        
        return toolCalls;
    }
    
    /**
     * A missing function yields null, and missing or empty arguments yield an empty map. Any
     * exception, such as bad JSON or wrong value types, also yields null. For example,
     * {"id":"c1","function":{"name":"read_file","arguments":"{\"path\":\"a.txt\"}"}} becomes
     * ToolCallRequest("c1","read_file",{path=a.txt}).
     */
    private ToolCallRequest parseToolCallObject(Map<String, Object> toolCall) {
        try {
            String id = (String) toolCall.get("id");
            Map<String, Object> function = (Map<String, Object>) toolCall.get("function");
            
            if (function == null) {
                return null;
            }
            
            String name = (String) function.get("name");
            String argumentsJson = (String) function.get("arguments");
            
            Map<String, Object> arguments = new HashMap<>();
            if (argumentsJson != null && !argumentsJson.isEmpty()) {
                // The arguments must be a JSON object; an array or scalar throws, is caught below,
                // and drops the call.
                arguments = OBJECT_MAPPER.readValue(argumentsJson, 
                    new TypeReference<Map<String, Object>>() {});
            }
            
            return new ToolCallRequest(id, name, arguments);
            
        } catch (Exception e) {
            return null;
        }
    }
    
    @Override
    public Map<String, Object> formatToolResult(String toolCallId, ToolResult result) {
        // A LinkedHashMap keeps role, tool_call_id and content in insertion order when serialized.
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("role", "tool");
        message.put("tool_call_id", toolCallId);
        message.put("content", result.getLlmContentAsString());
        return message;
    }
    
    @Override
    public boolean hasToolCall(Map<String, Object> llmResponse) {
        // This checks the same locations as getAllToolCalls but parses nothing, so it can return
        // true while getAllToolCalls returns an empty list.
        if (llmResponse.containsKey("choices")) {
            List<Map<String, Object>> choices = (List<Map<String, Object>>) llmResponse.get("choices");
            if (!choices.isEmpty()) {
                Map<String, Object> choice = choices.get(0);
                Map<String, Object> message = (Map<String, Object>) choice.get("message");
                // When choices is non-empty, the answer depends only on the first message, and a
                // top-level tool_calls key is not consulted; empty choices fall through to the
                // top-level check.
                return message != null && message.containsKey("tool_calls");
            }
        }
        return llmResponse.containsKey("tool_calls");
    }
    
    /**
     * Create a complete chat completion request with tools
     * 
     * @param model The model name
     * @param messages The conversation messages
     * @param toolRegistry The tool registry
     * @return Complete request body
     */
    public Map<String, Object> createChatCompletionRequest(String model, List<Map<String, Object>> messages, 
                                                          ToolRegistry toolRegistry) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("model", model);
        request.put("messages", messages);
        
        // Add tools if available
        List<Map<String, Object>> tools = getToolDefinitions(toolRegistry);
        // Tools and tool_choice "auto" are added only when the registry has declarations;
        // otherwise the body holds just model and messages.
        if (!tools.isEmpty()) {
            request.put("tools", tools);
            request.put("tool_choice", "auto");
        }
        
        return request;
    }
}
