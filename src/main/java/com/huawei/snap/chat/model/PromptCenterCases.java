/*
 * Carries prompt center cases as raw JSON objects, together with their total count, under fixed
 * fastjson keys.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 提示词中心案例列表：总数与案例
 */
@Data
public class PromptCenterCases {
    @JSONField(name = "total")
    private Integer total;

    /**
     * Starts as an empty list, so parsed JSON without a cases key leaves an empty list rather than
     * null.
     */
    @JSONField(name = "cases")
    private List<JSONObject> cases = new ArrayList<>();
}
