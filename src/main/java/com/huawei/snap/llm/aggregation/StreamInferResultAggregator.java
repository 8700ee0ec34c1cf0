/*
 * Accumulates streamed Delta chunks into one result. feed appends reasoning and content fragments
 * to string buffers and passes tool-call fragments to a nested aggregator keyed by tool-call
 * index. current and end copy the buffers into an AggregatedInferResult and write each tool call's
 * concatenated arguments back into the first entity seen for that index. All state is mutable and
 * has no synchronization. A tool-call limit makes feed throw EarlyTerminationException when a new
 * index would go past it.
 */
package com.huawei.snap.llm.aggregation;

import com.huawei.snap.llm.entity.Delta;
import com.huawei.snap.llm.entity.ToolCallsEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StreamInferResultAggregator {
    private final StringBuilder reasoningContent = new StringBuilder();
    private final StringBuilder content = new StringBuilder();
    private final ToolCallsAggregator toolCallsAggregator;

    public StreamInferResultAggregator() {
        // Integer.MAX_VALUE in effect removes the tool-call limit.
        this(Integer.MAX_VALUE);
    }
    public StreamInferResultAggregator(int toolCallsCountLimit) {
        toolCallsAggregator = new ToolCallsAggregator(toolCallsCountLimit);
    }

    public void feed(Delta delta) {
        if (delta == null) {
            return;
        }

        if (delta.getReasoningContent() != null) {
            reasoningContent.append(delta.getReasoningContent());
        }
        if (delta.getContent() != null) {
            content.append(delta.getContent());
        }
        if (delta.getToolCalls() != null) {
            toolCallsAggregator.feed(delta.getToolCalls());
        }
    }

    public AggregatedInferResult current() {
        return current(false);
    }

    /**
     * Each snapshot returns the same tool-call list and entities, and rewrites their arguments in
     * place, so a result taken earlier shows the arguments of later snapshots.
     */
    public AggregatedInferResult current(boolean complete) {
        return AggregatedInferResult.builder()
                .reasoningContent(reasoningContent.toString())
                .content(content.toString())
                .toolCalls(toolCallsAggregator.end())
                .complete(complete)
                .build();
    }

    public AggregatedInferResult end(boolean complete) {
        return current(complete);
    }

    public static class ToolCallsAggregator {
        /**
         * Null until the first tool-call fragment arrives, so current() returns null rather than
         * an empty list when the stream had no tool calls.
         */
        private List<ToolCallsEntity> toolCalls;
        /**
         * Arguments text accumulated per tool-call index; each key has exactly one matching entity
         * in toolCalls.
         */
        private final Map<Integer, StringBuilder> indexToToolCallArgumentsMap = new HashMap<>();

        private final int toolCallsCountLimit;

        public ToolCallsAggregator(int toolCallsCountLimit) {
            this.toolCallsCountLimit = toolCallsCountLimit;
        }

        public void feed(List<ToolCallsEntity> deltaToolCalls) {
            if (deltaToolCalls == null) {
                return;
            }

            for (ToolCallsEntity toolCallsEntity : deltaToolCalls) {
                // Each fragment must have a non-null function, or this throws
                // NullPointerException.
                String deltaArguments = toolCallsEntity.getFunction().getArguments();
                // The lambda runs only for an unseen index, so only the first fragment of an index
                // is stored, and later ones add argument text only. Example: index 0 with {"a" and
                // then with :1} gives one entity whose arguments are {"a":1}. With a limit of 2
                // and indices 0 and 1 known, a fragment with index 2 throws before it is added,
                // while fragments for 0 or 1 still pass.
                StringBuilder currentArguments = indexToToolCallArgumentsMap.computeIfAbsent(toolCallsEntity.getIndex(), index -> {
                    if (toolCalls == null) {
                        toolCalls = new ArrayList<>();
                    }
                    if (toolCalls.size() >= toolCallsCountLimit) {
                        log.info("toolCalls count limit exceeded {}, go to early termination", toolCallsCountLimit);
                        throw new EarlyTerminationException("toolCalls count limit exceeded " + toolCallsCountLimit);
                    }
                    toolCalls.add(toolCallsEntity);
                    return new StringBuilder();
                });

                if (deltaArguments != null) {
                    currentArguments.append(deltaArguments);
                }
            }
        }

        public List<ToolCallsEntity> current() {
            if (toolCalls == null) {
                return null;
            }

            // The map lookup never returns null, because every entity was added in the same lambda
            // that created its builder.
            toolCalls.forEach(toolCallsEntity -> toolCallsEntity.getFunction().setArguments(indexToToolCallArgumentsMap.get(toolCallsEntity.getIndex()).toString()));

            return toolCalls;
        }

        public List<ToolCallsEntity> end() {
            return current();
        }
    }
}
