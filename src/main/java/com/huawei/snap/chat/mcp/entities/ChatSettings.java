package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Chat settings of the page: the mode ("plan" or "act")
 */
@Data
public class ChatSettings {
    /**
     * Plain text, so values other than "plan" or "act" are kept as they come.
     */
    @JsonProperty("mode")
    private String mode;
}
