/*
 * Jackson-mapped chunk of a streamed chat response holding role, content, reasoning text and
 * tool-call fragments. Snake_case JSON names are mapped and unknown fields are ignored.
 */
package com.huawei.snap.llm.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Delta {
    String role;
    String content;
    @JsonProperty("reasoning_content")
    String reasoningContent;
    /**
     * The explicit null default keeps the builder's unset toolCalls null, which the aggregator
     * treats as no tool calls.
     */
    @JsonProperty("tool_calls")
    @Builder.Default
    List<ToolCallsEntity> toolCalls = null;
}
