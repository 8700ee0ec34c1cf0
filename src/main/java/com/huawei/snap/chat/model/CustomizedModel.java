/*
 * Holds one model configuration as a JSON-mapped record with identity and provider fields,
 * endpoint and key, token and window limits, and display and connection flags, each bound to a
 * snake_case JSON key.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok generates accessors, equals, hashCode and toString over every field, plus a no-argument
 * constructor and one taking all twenty-three fields in declaration order.
 */
@Setter
@Getter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class CustomizedModel {

    @JSONField(name = "id")
    private String id;
    @JSONField(name = "source_type")
    private String sourceType;
    @JSONField(name = "provider")
    private String provider;
    @JSONField(name = "provider_type")
    private String providerType;
    @JSONField(name = "model_id")
    private String modelId;
    @JSONField(name = "model_type")
    private String modelType;
    @JSONField(name = "api_key")
    private String apiKey;
    @JSONField(name = "model_url")
    private String modelUrl;
    @JSONField(name = "api_format")
    private String apiFormat;
    @JSONField(name = "model_name")
    private String modelName;
    /**
     * The numeric limits are boxed Integer, so an unset value is null rather than zero.
     */
    @JSONField(name = "input_length")
    private Integer inputLength;
    @JSONField(name = "input_context_window")
    private Integer inputContextWindow;
    @JSONField(name = "output_context_window")
    private Integer outputContextWindow;
    @JSONField(name = "model_desc")
    private String modelDesc;
    @JSONField(name = "display_enabled")
    private Boolean displayEnabled;
    @JSONField(name = "is_custom_model")
    private Boolean isCustomModel;
    /**
     * The timestamps stay as raw strings and are not parsed as dates here.
     */
    @JSONField(name = "created_at")
    private String createdAt;
    @JSONField(name = "updated_at")
    private String updatedAt;
    
    @JSONField(name = "max_tokens")
    private Integer maxTokens;
    @JSONField(name = "truncate_length")
    private Integer truncateLength;
    @JSONField(name = "context_window")
    private Integer contextWindow;


    /**
     * These initial values hold only for instances built through the no-argument constructor; the
     * all-arguments constructor sets both from its last two arguments, null included.
     */
    @JSONField(name = "use_full_url")
    private Boolean useFullUrl = false;
    @JSONField(name = "test_connection")
    private Boolean testConnection = true;
}
