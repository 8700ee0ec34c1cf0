/*
 * Turns structured tool content into a string for a validation response, going by the content's
 * runtime type. Null is invalid, a String passes unchanged, a Map is serialized to JSON text and
 * anything else uses String.valueOf. Any exception becomes an invalid response carrying its
 * message.
 */
package com.huawei.snap.chat.mcp.config;

import com.alibaba.fastjson.JSONObject;

import io.modelcontextprotocol.json.schema.JsonSchemaValidator;

import java.util.Map;

/**
 * Minimal validator
 */
public class DefaultJsonSchemaValidator implements JsonSchemaValidator {

    @Override
    public ValidationResponse validate(Map<String, Object> schema,
        Object structuredContent) {
        try {
            if (structuredContent == null) {
                return ValidationResponse.asInvalid("Content is null");
            }

            if (structuredContent instanceof String) {
                return ValidationResponse.asValid((String) structuredContent);
            }

            // Already a JSON object
            if (structuredContent instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, Object> contentMap = (Map<String, Object>) structuredContent;
                // For example, a map holding a=1 becomes the JSON text {"a":1}.
                String jsonOutput = JSONObject.toJSONString(contentMap);
                return ValidationResponse.asValid(jsonOutput);
            }

            // For example, the Integer 42 becomes the valid string "42".
            return ValidationResponse.asValid(String.valueOf(structuredContent));

        } catch (Exception e) {
            // Catches failures from the casts or the serialization above.
            return ValidationResponse.asInvalid("Invalid JSON content: " + e.getMessage());
        }
    }

}
