/*
 * Describes one plugin's settings for an IDE, with config and enabled kept as raw strings. The
 * nested Config and UserModel classes give typed fields under their own JSON keys, and Config
 * holds a list of UserModel entries.
 */
package com.huawei.codeelf.common.model.language;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@NoArgsConstructor
@Getter
@Setter
public class PluginConfig {
    @JSONField(name = "plugin_name")
    private String pluginName;

    @JSONField(name = "plugin_version")
    private String pluginVersion;

    @JSONField(name = "ide")
    private String ide;

    @JSONField(name = "config")
    private String config;

    /**
     * Enabled is kept as a string rather than a boolean.
     */
    @JSONField(name = "enabled")
    private String enabled;

    /**
     * Fields are package-private and reached through Lombok accessors. The Integer limits stay
     * null when their JSON keys are absent, unlike the int lengths in the top-level UserModel
     * class, which default to 0.
     */
    @NoArgsConstructor
    @Getter
    @Setter
    public static class Config {
        String agent;

        @JSONField(name = "context_length_limit")
        Integer contextLengthLimit;

        @JSONField(name = "input_length_limit_dialog")
        Integer inputLengthLimitDialog;

        @JSONField(name = "truncate_length_ut")
        Integer truncateLengthUT;

        @JSONField(name = "above_below_token_limit")
        Integer aboveBelowTokenLimit;

        @JSONField(name = "xl_context_token_limit")
        Integer xlContextTokenLimit;

        @JSONField(name = "user_model_list")
        List<UserModel> userModelList;
    }

    /**
     * Differs from the top-level UserModel class: it has no model_name field and uses Integer
     * lengths, which can be null.
     */
    @Getter
    @Setter
    public static class UserModel {
        @JSONField(name = "agent_id")
        String agentId;

        @JSONField(name = "model_id")
        String modelId;

        @JSONField(name = "input_length")
        Integer inputLength;

        @JSONField(name = "truncate_length")
        Integer truncateLength;
    }
}
