/*
 * Describes one selectable model and its length limits. The int lengths default to 0 when the JSON
 * omits them, and PolicyBundleResponse lists these under "user_model_list".
 */
package com.huawei.codeelf.common.model.language;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserModel {
    @JSONField(name = "model_id")
    private String modelId;

    @JSONField(name = "model_name")
    private String modelName;

    @JSONField(name = "truncate_length")
    private int truncateLength;

    @JSONField(name = "input_length")
    private int inputLength;

    @JSONField(name = "agent_id")
    private String agentId;
}
