/*
 * Jackson-bound flag saying whether long-term memory data exists, read from the snake_case field
 * has_long_memory_data.
 */
package com.huawei.snap.chat.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 长期记忆
 */
@Data
public class LongTermMemoryInfo {
    @JsonProperty("has_long_memory_data")
    private Boolean hasLongMemoryData;

    /**
     * Carries the same JSON name as the field. Because the type is Boolean, an absent value stays
     * null.
     */
    @JsonProperty("has_long_memory_data")
    public void setHasLongMemoryData(Boolean hasLongMemoryData) {
        this.hasLongMemoryData = hasLongMemoryData;
    }
}
