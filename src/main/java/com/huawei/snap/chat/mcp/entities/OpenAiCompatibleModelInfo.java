/*
 * Adds a temperature and a total window to the base model fields.
 */
package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality and hashing also compare every inherited field.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class OpenAiCompatibleModelInfo extends ModelInfo {
    @JsonProperty("temperature")
    private Double temperature;

    @JsonProperty("totalWindow")
    private Integer totalWindow;
}
