/*
 * Holds one model's configuration as read from or written to JSON with fastjson, where each
 * @JSONField name ties a snake_case key to a camelCase field. The outer class carries the model's
 * identity, credit entries and display text. It nests a ModelParameter object under the
 * model_parameters key for generation limits, capability flags and client display settings. Lombok
 * @Data supplies accessors, equals, hashCode and toString for both classes.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.snap.chat.agent.codeagent.vo.ModelCreditVO;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class ModelConfig {

    
    @JSONField(name = "model_alias")    
    private String modelAlias;
    
    @JSONField(name = "model_name")
    private String modelName;

    @JSONField(name = "model_type")
    private String modelType;

    /**
     * The credit key holds a list of ModelCreditVO entries; a missing key leaves the list null
     * rather than empty.
     */
    @JSONField(name = "credit")
    private List<ModelCreditVO> credit;

    @JSONField(name = "notice")
    private String notice;

    @JSONField(name = "model_tag")
    private String modelTag;

    /**
     * A missing model_parameters key leaves this null, so callers reading nested settings must
     * check it first.
     */
    @JSONField(name = "model_parameters")
    private ModelParameter modelParameters;

    /**
     * Static nested, so fastjson can build it without an enclosing ModelConfig instance.
     */
    @Data
    public static class ModelParameter {
        /**
         * The only primitive field here: an absent key leaves it false, while every boxed field
         * below stays null, so null marks "not set" for those.
         */
        @JSONField(name = "is_luxury")
        private boolean isLuxury = false;
        @JSONField(name = "usage_limit")
        private Integer usageLimit;
        @JSONField(name = "truncate_length")
        private Integer truncateLength;
        @JSONField(name = "input_length")
        private Integer inputLength;
        @JSONField(name = "max_tokens")
        private Integer maxTokens;
        @JSONField(name = "context_window")
        private Integer contextWindow;
        @JSONField(name = "supports_images")
        private Boolean supportsImages;
        @JSONField(name = "supports_computer_use")
        private Boolean supportsComputerUse;
        @JSONField(name = "supports_prompt_cache")
        private Boolean supportsPromptCache;
        @JSONField(name = "temperature")
        private Double temperature;
        @JSONField(name = "is_plan")
        private Boolean isPlan;
        @JSONField(name = "is_act")
        private Boolean isAct;
        @JSONField(name = "model_type")
        private Integer modelType;
        @JSONField(name = "enabled")
        private Boolean enabled;
        /**
         * Serialized under supported_clients although the field is named supportedIdes; the
         * annotation, not the field name, fixes the JSON key.
         */
        @JSONField(name = "supported_clients")
        private ArrayList<String> supportedIdes;
        @JSONField(name = "display_enabled")
        private Boolean displayEnabled;
        @JSONField(name = "model_icon")
        private String modelIcon;
        @JSONField(name = "model_desc")
        private String modelDesc;
        @JSONField(name = "model_id")
        private String modelId;
        @JSONField(name = "model_desc_en")
        private String modelDescEn;
        @JSONField(name = "is_tool_call_priority")
        private Boolean isToolCallPriority;
        @JSONField(name = "presence_penalty")
        private Double presencePenalty;
        @JSONField(name = "is_stream")
        private Boolean isStream;
        @JSONField(name = "display_order")
        private Integer displayOrder;
        /**
         * Typed Object, so fastjson fills it with whatever structure the JSON carries, such as a
         * JSONObject or JSONArray, and callers must cast.
         */
        @JSONField(name = "custom_config")
        private Object customConfig;
        @JSONField(name = "top_p")
        private Double topP;
        @JSONField(name = "frequency_penalty")
        private Double frequencyPenalty;
        @JSONField(name = "thinking_type")
        private Integer thinkingType;
        /**
         * top_k is held as a Double, so a JSON value of 40 arrives as 40.0.
         */
        @JSONField(name = "top_k")
        private Double topK;
        @JSONField(name = "priority")
        private Integer priority;
        @JSONField(name = "enable_queue")
        private Boolean enableQueue;
        @JSONField(name = "third_party_model")
        private String thirdPartyModel;
    }
}
