/*
 * Maps each supported API provider to the string used for it in JSON. A static lookup table built
 * from every constant turns incoming strings back into constants, and toString writes the string
 * out again.
 */
package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum ApiProvider {
    ANTHROPIC("anthropic"),
    OPENROUTER("openrouter"),
    BEDROCK("bedrock"),
    VERTEX("vertex"),
    OPENAI("openai"),
    OLLAMA("ollama"),
    LLMSTUDIO("lmstudio"),
    GEMINI("gemini"),
    OPENAI_NATIVE("openai-native"),
    REQUESTY("requesty"),
    TOGETHER("together"),
    DEEPSEEK("deepseek"),
    QWEN("qwen"),
    MISTRAL("mistral"),
    VSCODE_LM("vscode-lm"),
    CLINE("cline"),
    LITELLM("litellm"),
    ASKSAGE("asksage"),
    XAI("xai"),
    SAMBANOVA("sambanova"),
    INNER_OPEN_AI("innerOpenAI");

    private final String value;

    /**
     * Keyed by the wire string, not the constant name; for example LLMSTUDIO is stored under
     * "lmstudio".
     */
    private static final Map<String, ApiProvider> valueMap = new HashMap<>();

    static {
        for (ApiProvider type : values()) {
            valueMap.put(type.value, type);
        }
    }

    ApiProvider(String value) {
        this.value = value;
    }

    @JsonCreator
    public static ApiProvider fromValue(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }
        // Matching is exact and case-sensitive, so "Ollama" or any unknown string returns null,
        // not an exception.
        return valueMap.get(value);
    }

    /**
     * Jackson writes the wire string here, so OPENAI_NATIVE becomes "openai-native" in JSON.
     */
    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    public String getValue() {
        return value;
    }
}
