/*
 * Tests how StreamInferResultAggregator joins streamed model deltas, each parsed from JSON into a
 * Delta by Jackson, into one result. Reasoning and content fragments are concatenated in arrival
 * order, and tool-call fragments are merged by their index. A limit passed to the constructor caps
 * how many distinct tool calls are accepted, and a call past it throws EarlyTerminationException.
 * Each test feeds deltas in order, reads the running result with current() and the final one with
 * end(true).
 */
package com.huawei.snap.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.snap.llm.aggregation.AggregatedInferResult;
import com.huawei.snap.llm.aggregation.EarlyTerminationException;
import com.huawei.snap.llm.aggregation.StreamInferResultAggregator;
import com.huawei.snap.llm.entity.Delta;
import com.huawei.snap.llm.incompletejson.IncompleteJsonUtils;

import org.junit.jupiter.api.Test;

import java.util.List;

/**
 * Streamed model output as the chat and agents read it: SSE deltas in, aggregated text and tool calls out.
 */
class StreamedOutputTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The first test's opening delta carries an extra field x, so this parse has to accept fields
     * that Delta does not declare.
     */
    private static Delta delta(String json) throws Exception {
        return MAPPER.readValue(json, Delta.class);
    }

    @Test
    void aggregatesTextReasoningAndToolCallFragments() throws Exception {
        StreamInferResultAggregator aggregator = new StreamInferResultAggregator();
        aggregator.feed(delta("{\"role\":\"assistant\",\"reasoning_content\":\"look \",\"x\":1}"));
        aggregator.feed(delta("{\"reasoning_content\":\"first\"}"));
        aggregator.feed(delta("{\"content\":\"Reading \"}"));
        aggregator.feed(delta("{\"content\":\"the file\",\"tool_calls\":[{\"index\":0,\"id\":\"call_1\","
            + "\"type\":\"function\",\"function\":{\"name\":\"read_file\",\"arguments\":\"{\\\"path\\\": \\\"src/Ma\"}}]}"));

        // while the arguments are still streaming, the incomplete JSON is closed so it can be shown
        AggregatedInferResult partial = aggregator.current();
        // At this point the arguments are only {"path": "src/Ma, an open string inside an open
        // object. complete closes both and drops the space after the colon.
        String partialArguments = partial.getToolCalls().get(0).getFunction().getArguments();
        assertEquals("{\"path\":\"src/Ma\"}", IncompleteJsonUtils.complete(partialArguments));

        // This fragment has the same index but no id or name, so its text is appended to call_1's
        // arguments.
        aggregator.feed(delta("{\"tool_calls\":[{\"index\":0,\"function\":{\"arguments\":\"in.java\\\"}\"}}]}"));
        aggregator.feed(delta("{\"tool_calls\":[{\"index\":1,\"id\":\"call_2\",\"function\":{\"name\":\"list\",\"arguments\":\"{}\"}}]}"));
        AggregatedInferResult result = aggregator.end(true);

        assertEquals("look first", result.getReasoningContent());
        assertEquals("Reading the file", result.getContent());
        assertEquals(2, result.getToolCalls().size());
        assertEquals("call_1", result.getToolCalls().get(0).getId());
        // The joined arguments keep the raw streamed text, space included, unlike the completed
        // preview above.
        assertEquals("{\"path\": \"src/Main.java\"}", result.getToolCalls().get(0).getFunction().getArguments());
        assertEquals("list", result.getToolCalls().get(1).getFunction().getName());
    }

    @Test
    void noToolCallsGivesNullAndLimitStopsTheStream() throws Exception {
        // Limit of one tool call.
        StreamInferResultAggregator aggregator = new StreamInferResultAggregator(1);
        aggregator.feed(delta("{\"content\":\"hi\"}"));
        // With no tool call fed yet, the list is null rather than empty.
        assertNull(aggregator.current().getToolCalls());

        aggregator.feed(delta("{\"tool_calls\":[{\"index\":0,\"function\":{\"name\":\"a\",\"arguments\":\"{\"}}]}"));
        // more fragments of a known call are fine, a second call is over the limit
        aggregator.feed(delta("{\"tool_calls\":[{\"index\":0,\"function\":{\"arguments\":\"}\"}}]}"));
        Delta second = delta("{\"tool_calls\":[{\"index\":1,\"function\":{\"name\":\"b\"}}]}");
        // Index 1 would be a second call, one over the limit of 1.
        assertThrows(EarlyTerminationException.class, () -> aggregator.feed(second));
        // The first call's fragments "{" and "}" joined to "{}", and the rejected delta added
        // nothing.
        assertEquals(List.of("{}"), aggregator.current().getToolCalls().stream().map(t -> t.getFunction().getArguments()).toList());
    }
}
