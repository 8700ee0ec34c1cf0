package com.huawei.snap.chat.mcp.entities;

import io.modelcontextprotocol.spec.McpSchema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A prompt of an MCP server with the messages the server gave for it
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class McpPromptDao {
    private String name;

    private String description;

    /**
     * The server's answer to the get-prompt request, holding the prompt's messages.
     */
    private McpSchema.GetPromptResult result;
}
