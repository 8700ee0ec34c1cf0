/*
 * Holds a model's token limits, capability flags, per-unit prices and description as Jackson reads
 * them from or writes them to JSON, with Lombok generating accessors, equals, hashCode and
 * toString.
 */
package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class ModelInfo {
    @JsonProperty("maxTokens")
    private Integer maxTokens;

    @JsonProperty("contextWindow")
    private Integer contextWindow;

    @JsonProperty("supportsImages")
    private Boolean supportsImages;

    @JsonProperty("supportsComputerUse")
    private Boolean supportsComputerUse;

    /**
     * Primitive boolean, so a missing JSON value leaves false, whereas the Boolean fields above
     * stay null.
     */
    @JsonProperty("supportsPromptCache")
    private boolean supportsPromptCache;

    @JsonProperty("inputPrice")
    private Double inputPrice;

    @JsonProperty("outputPrice")
    private Double outputPrice;

    @JsonProperty("cacheWritesPrice")
    private Double cacheWritesPrice;

    @JsonProperty("cacheReadsPrice")
    private Double cacheReadsPrice;

    @JsonProperty("description")
    private String description;

    @JsonProperty("isFullMessage")
    private String isFullMessage;
}
