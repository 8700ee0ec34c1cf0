/*
 * Chat message subtype that carries the content list returned by an MCP tool call, serialized by
 * fastjson under mcpToolResult.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import io.modelcontextprotocol.spec.McpSchema;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * Equality and hash cover the inherited ChatMessage fields as well as the tool result list.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class McpToolResultChatMessage extends ChatMessage {
    @JSONField(name = "mcpToolResult")
    private List<McpSchema.Content> mcpToolResult;
}
