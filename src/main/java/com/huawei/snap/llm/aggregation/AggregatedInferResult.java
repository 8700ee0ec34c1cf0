/*
 * Read-only snapshot of a streamed inference, made through the builder: the reasoning text and
 * answer text gathered so far, the merged tool calls, and whether the stream finished.
 */
package com.huawei.snap.llm.aggregation;

import com.huawei.snap.llm.entity.ToolCallsEntity;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.slf4j.Slf4j;

@Getter
@SuperBuilder
@Slf4j
public class AggregatedInferResult {
    private String reasoningContent;
    private String content;
    private List<ToolCallsEntity> toolCalls;
    private boolean complete;
}
