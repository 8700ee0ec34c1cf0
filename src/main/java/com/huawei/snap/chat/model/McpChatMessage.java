/*
 * Extends the chat message with a list of tool result entries. Equality and hash code also include
 * the inherited fields.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * MCP 工具结果消息，结果以简单的 type/text 条目给出
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class McpChatMessage extends ChatMessage {
    /**
     * fastjson reads and writes this field under the key mcpToolResult, and each entry holds a
     * type and its text.
     */
    @JSONField(name = "mcpToolResult")
    private List<McpToolResultBean> mcpToolResult;

    /**
     * MCP 工具结果条目
     */
    @Data
    public static class McpToolResultBean {
        /**
         * 内容类型，如 text
         */
        private String type;

        /**
         * 文本内容
         */
        private String text;
    }
}
