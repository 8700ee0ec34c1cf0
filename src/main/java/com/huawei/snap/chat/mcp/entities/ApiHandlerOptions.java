/*
 * Holds per-provider connection and model settings, bound to and from JSON by Jackson as one flat
 * object in which each provider reads only its own group of fields. Keys absent from the JSON
 * leave their fields null, so every value here is optional at this level.
 */
package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString from all fields; the explicit
 * JsonProperty names fix the JSON keys, so a Java field can be renamed only if its annotation
 * value stays unchanged.
 */
@Data
public class ApiHandlerOptions {
    // Primary provider
    @JsonProperty("apiModelId")
    private String apiModelId;

    @JsonProperty("apiKey")
    private String apiKey;

    @JsonProperty("clineApiKey")
    private String clineApiKey;

    // LiteLLM
    @JsonProperty("liteLlmBaseUrl")
    private String liteLlmBaseUrl;

    @JsonProperty("liteLlmModelId")
    private String liteLlmModelId;

    @JsonProperty("liteLlmApiKey")
    private String liteLlmApiKey;

    // Anthropic
    @JsonProperty("anthropicBaseUrl")
    private String anthropicBaseUrl;

    // OpenRouter
    @JsonProperty("openRouterApiKey")
    private String openRouterApiKey;

    @JsonProperty("openRouterModelId")
    private String openRouterModelId;

    /**
     * Bound as a nested ModelInfo, so the JSON value must be an object shaped like that type
     * rather than a string.
     */
    @JsonProperty("openRouterModelInfo")
    private ModelInfo openRouterModelInfo;

    // AWS Bedrock
    @JsonProperty("awsAccessKey")
    private String awsAccessKey;

    @JsonProperty("awsSecretKey")
    private String awsSecretKey;

    @JsonProperty("awsSessionToken")
    private String awsSessionToken;

    @JsonProperty("awsRegion")
    private String awsRegion;

    /**
     * Boxed Boolean rather than boolean, so a missing key stays null and can be told apart from an
     * explicit false; readers must check for null before unboxing.
     */
    @JsonProperty("awsUseCrossRegionInference")
    private Boolean awsUseCrossRegionInference;

    @JsonProperty("awsBedrockUsePromptCache")
    private Boolean awsBedrockUsePromptCache;

    @JsonProperty("awsUseProfile")
    private Boolean awsUseProfile;

    /**
     * Kept separate from the awsUseProfile flag, and nothing in this class requires the two to
     * agree.
     */
    @JsonProperty("awsProfile")
    private String awsProfile;

    @JsonProperty("awsBedrockEndpoint")
    private String awsBedrockEndpoint;

    // Vertex AI
    @JsonProperty("vertexProjectId")
    private String vertexProjectId;

    @JsonProperty("vertexRegion")
    private String vertexRegion;

    // OpenAI
    @JsonProperty("openAiBaseUrl")
    private String openAiBaseUrl;

    @JsonProperty("openAiApiKey")
    private String openAiApiKey;

    @JsonProperty("openAiModelId")
    private String openAiModelId;

    /**
     * Bound as a nested OpenAiCompatibleModelInfo object, distinct from the OpenRouter model info
     * type above.
     */
    @JsonProperty("openAiModelInfo")
    private OpenAiCompatibleModelInfo openAiModelInfo;

    // Ollama
    @JsonProperty("ollamaModelId")
    private String ollamaModelId;

    @JsonProperty("ollamaBaseUrl")
    private String ollamaBaseUrl;

    /**
     * Held as a String, so any consumer must parse it before using it as a number.
     */
    @JsonProperty("ollamaApiOptionsCtxNum")
    private String ollamaApiOptionsCtxNum;

    // LM Studio
    @JsonProperty("lmStudioModelId")
    private String lmStudioModelId;

    @JsonProperty("lmStudioBaseUrl")
    private String lmStudioBaseUrl;

    // Gemini
    @JsonProperty("geminiApiKey")
    private String geminiApiKey;

    // OpenAI Native
    @JsonProperty("openAiNativeApiKey")
    private String openAiNativeApiKey;

    // DeepSeek
    @JsonProperty("deepSeekApiKey")
    private String deepSeekApiKey;

    // Requesty
    @JsonProperty("requestyApiKey")
    private String requestyApiKey;

    @JsonProperty("requestyModelId")
    private String requestyModelId;

    // Together
    @JsonProperty("togetherApiKey")
    private String togetherApiKey;

    @JsonProperty("togetherModelId")
    private String togetherModelId;

    // Qwen
    @JsonProperty("qwenApiKey")
    private String qwenApiKey;

    // Mistral
    @JsonProperty("mistralApiKey")
    private String mistralApiKey;

    // Azure
    @JsonProperty("azureApiVersion")
    private String azureApiVersion;

    // VS Code LM API
    @JsonProperty("vsCodeLmModelSelector")
    private Object vsCodeLmModelSelector;

    // O3 Mini
    @JsonProperty("o3MiniReasoningEffort")
    private String o3MiniReasoningEffort;

    // Qwen
    @JsonProperty("qwenApiLine")
    private String qwenApiLine;

    // Asksage
    @JsonProperty("asksageApiUrl")
    private String asksageApiUrl;

    /**
     * Paired with asksageApiUrl above; both are plain strings with no checks here, so one may
     * arrive without the other.
     */
    @JsonProperty("asksageApiKey")
    private String asksageApiKey;

    // xAI
    @JsonProperty("xaiApiKey")
    private String xaiApiKey;

    // Thinking budget
    @JsonProperty("thinkingBudgetTokens")
    private Integer thinkingBudgetTokens;

    // Sambanova
    @JsonProperty("sambanovaApiKey")
    private String sambanovaApiKey;

}
