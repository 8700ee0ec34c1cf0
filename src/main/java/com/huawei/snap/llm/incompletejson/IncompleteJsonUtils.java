/*
 * Parses possibly truncated JSON text into a JsonNode tree with the repairing parser, and turns it
 * back into completed JSON text. readTree feeds the whole string as UTF-8 bytes in a single chunk
 * and never signals end of input. The parser therefore runs out of data and closes the structure
 * itself. complete serializes that tree with toString.
 */
package com.huawei.snap.llm.incompletejson;

import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.deser.std.JsonNodeDeserializer;

import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

public class IncompleteJsonUtils {
    /**
     * Shared factory, configured once in the static block; each call still creates its own parser.
     */
    private static final IncompleteJsonFactory INCOMPLETE_JSON_FACTORY = new IncompleteJsonFactory();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        // Makes error locations include the source content.
        INCOMPLETE_JSON_FACTORY.enable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION.mappedFeature());
    }

    /**
     * Lets checked IOException from parsing escape without a throws clause.
     */
    @SneakyThrows
    public static JsonNode readTree(String json) {
        IncompleteJsonParser incompleteJsonParser = INCOMPLETE_JSON_FACTORY.createIncompleteJsonParser();
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);

        incompleteJsonParser.feedInput(bytes, 0, bytes.length);

        // bind a deserialization context to this parser
        DeserializationContext deserializationContext = OBJECT_MAPPER.getDeserializationContext();
        // Makes a per-call context from the mapper's blueprint, bound to this parser and the
        // mapper's config.
        if (deserializationContext instanceof DefaultDeserializationContext) {
            deserializationContext = ((DefaultDeserializationContext) deserializationContext).
                    createInstance(OBJECT_MAPPER.getDeserializationConfig(), incompleteJsonParser, OBJECT_MAPPER.getInjectableValues());
        }

        // advance to the first token before deserializing
        incompleteJsonParser.nextToken();
        // Builds the tree starting at the current root token, reading until the parser's synthetic
        // closing tokens end the root value.
        return JsonNodeDeserializer.getDeserializer(JsonNode.class).deserialize(incompleteJsonParser, deserializationContext);
    }

    /**
     * Example: {"a":"hel yields {"a":"hel"}, and {"a": yields {"a":null}.
     */
    public static String complete(String json) {
        return readTree(json).toString();
    }
}
