/*
 * Lets Jackson's non-blocking parser still yield a well-formed token sequence when the JSON is cut
 * off. A stack tracks open objects and arrays. When the parser reports NOT_AVAILABLE, it first
 * emits at most one synthetic token for a value cut off midway, either the partial string or null.
 * It then emits one closing token per open container, innermost first. getText supplies the
 * partial text for the synthetic string.
 */
package com.huawei.snap.llm.incompletejson;

import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.IOContext;
import com.fasterxml.jackson.core.json.async.NonBlockingJsonParser;
import com.fasterxml.jackson.core.sym.ByteQuadsCanonicalizer;

import java.io.IOException;
import java.util.Set;
import java.util.Stack;

/**
 * Non-blocking parser that, once the input runs out, reports a pending value
 * and closes the containers that are still open.
 */
public class IncompleteJsonParser extends NonBlockingJsonParser {
    // minor states in which a string value is being read
    private static final Set<Integer> MINOR_STRING_VALUE_STATES = Set.of(
            MINOR_VALUE_STRING,
            MINOR_VALUE_STRING_ESCAPE,
            MINOR_VALUE_STRING_UTF8_2,
            MINOR_VALUE_STRING_UTF8_3,
            MINOR_VALUE_STRING_UTF8_4,
            MINOR_VALUE_APOS_STRING
    );

    /**
     * Pushed on START tokens and popped on END tokens, so it holds just the containers still open.
     */
    private final Stack<JsonToken> containerTokenStack = new Stack<>();

    /**
     * Limits the parser to a single synthetic value token.
     */
    private boolean hasHandledIncompletedValue = false;

    public IncompleteJsonParser(IOContext ctxt, int parserFeatures, ByteQuadsCanonicalizer sym) {
        super(ctxt, parserFeatures, sym);
    }

    @Override
    public JsonToken nextToken() throws IOException {
        JsonToken nextToken = super.nextToken();

        if (nextToken == JsonToken.START_OBJECT || nextToken == JsonToken.START_ARRAY) {
            containerTokenStack.push(nextToken);
        }
        if (nextToken == JsonToken.END_OBJECT || nextToken == JsonToken.END_ARRAY) {
            containerTokenStack.pop();
        }

        if (nextToken == JsonToken.NOT_AVAILABLE) {
            if (!hasHandledIncompletedValue) {
                // For {"a":"hel the minor state is inside a string, so VALUE_STRING is reported,
                // and getText then yields hel.
                if (MINOR_STRING_VALUE_STATES.contains(_minorState)) {
                    hasHandledIncompletedValue = true;
                    return JsonToken.VALUE_STRING;
                } else if (_majorState == MAJOR_OBJECT_VALUE) {
                    // report the pending value as null
                    hasHandledIncompletedValue = true;
                    // Outside a string, an object in its value phase has its pending value
                    // reported as null; for example {"a": becomes {"a":null}.
                    return JsonToken.VALUE_NULL;
                }
            }

            // With no container left open, NOT_AVAILABLE passes through and the repair ends.
            if (containerTokenStack.isEmpty()) {
                return nextToken;
            }

            // Each later NOT_AVAILABLE call pops one container and returns its closing token, so
            // {"a":[ ends with END_ARRAY and then END_OBJECT.
            JsonToken containerToken = containerTokenStack.pop();
            if (containerToken == JsonToken.START_OBJECT) {
                return JsonToken.END_OBJECT;
            }
            if (containerToken == JsonToken.START_ARRAY) {
                return JsonToken.END_ARRAY;
            }
        }

        return nextToken;
    }

    @Override
    public String getText() throws IOException {
        // During the synthetic VALUE_STRING the base parser's current token is still
        // NOT_AVAILABLE, so the characters buffered so far are returned as the string.
        if (currentToken() == JsonToken.NOT_AVAILABLE && MINOR_STRING_VALUE_STATES.contains(_minorState)) {
            return _textBuffer.contentsAsString();
        }
        return super.getText();
    }
}
