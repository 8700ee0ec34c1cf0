package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

import java.util.List;

/**
 * Text and images the user entered on the page
 */
@Data
public class ChatContent {
    @JsonProperty("message")
    private String message;

    /**
     * Jackson leaves this null when the page sends no images.
     */
    @JsonProperty("images")
    private List<String> images;
}
