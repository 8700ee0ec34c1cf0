/*
 * Converts between the registry's function-style tool declarations and the Anthropic message
 * format. getToolDefinitions rewrites each declaration into name, description and input_schema.
 * Responses are scanned for tool_use content blocks, which getAllToolCalls turns into
 * ToolCallRequest objects; parseToolCall and hasToolCall reduce them to the first call or a
 * yes/no. formatToolResult wraps one result as a user message.
 */
package com.huawei.snap.chat.agent.askagent.codemate.llmadapter;

import com.huawei.snap.chat.agent.askagent.codemate.ToolRegistry;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Anthropic messages format adapter: tools are declared with an input_schema, the model calls
 * them with tool_use content blocks, and results go back as tool_result blocks of a user message.
 */
public class AnthropicAdapter implements LlmAdapter {

    @Override
    public List<Map<String, Object>> getToolDefinitions(ToolRegistry toolRegistry) {
        List<Map<String, Object>> tools = new ArrayList<>();
        for (Map<String, Object> declaration : toolRegistry.getFunctionDeclarations()) {
            // Each declaration is expected to nest name, description and parameters under a
            // "function" key.
            Map<String, Object> function = (Map<String, Object>) declaration.get("function");
            Map<String, Object> tool = new LinkedHashMap<>();
            tool.put("name", function.get("name"));
            tool.put("description", function.get("description"));
            // The "parameters" JSON schema is passed on unchanged as input_schema.
            tool.put("input_schema", function.get("parameters"));
            tools.add(tool);
        }
        return tools;
    }

    @Override
    public ToolCallRequest parseToolCall(Map<String, Object> llmResponse) {
        List<ToolCallRequest> toolCalls = getAllToolCalls(llmResponse);
        // Only the first tool_use block is returned; the result is null when the response has
        // none.
        return toolCalls.isEmpty() ? null : toolCalls.get(0);
    }

    @Override
    public Map<String, Object> formatToolResult(String toolCallId, ToolResult result) {
        Map<String, Object> block = new LinkedHashMap<>();
        block.put("type", "tool_result");
        block.put("tool_use_id", toolCallId);
        block.put("content", result.getLlmContentAsString());
        // is_error is added only for failed results, so successful blocks omit the key rather than
        // sending false.
        if (result.getToolError().isPresent()) {
            block.put("is_error", true);
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("role", "user");
        // The block goes in a one-element list because tool results travel as the content of a
        // user-role message.
        message.put("content", List.of(block));
        return message;
    }

    @Override
    public boolean hasToolCall(Map<String, Object> llmResponse) {
        return !getToolUseBlocks(llmResponse).isEmpty();
    }

    @Override
    public List<ToolCallRequest> getAllToolCalls(Map<String, Object> llmResponse) {
        List<ToolCallRequest> toolCalls = new ArrayList<>();
        for (Map<String, Object> block : getToolUseBlocks(llmResponse)) {
            Object input = block.get("input");
            // A missing or non-map input becomes an empty argument map, so the built request never
            // holds null arguments.
            Map<String, Object> arguments = input instanceof Map ? (Map<String, Object>) input : new HashMap<>();
            toolCalls.add(new ToolCallRequest((String) block.get("id"), (String) block.get("name"), arguments));
        }
        return toolCalls;
    }

    private List<Map<String, Object>> getToolUseBlocks(Map<String, Object> llmResponse) {
        List<Map<String, Object>> blocks = new ArrayList<>();
        // A response whose content is absent or not a list yields no blocks; blocks of other
        // types, such as text, are skipped.
        if (llmResponse.get("content") instanceof List<?> content) {
            for (Object item : content) {
                if (item instanceof Map<?, ?> block && "tool_use".equals(block.get("type"))) {
                    blocks.add((Map<String, Object>) block);
                }
            }
        }
        return blocks;
    }
}
