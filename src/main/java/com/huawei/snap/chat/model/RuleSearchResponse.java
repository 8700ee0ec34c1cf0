/*
 * Holds one page of rule search results: page info plus rules kept as raw JSON objects, with the
 * list empty rather than null by default.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 规则检索结果：分页信息与规则列表
 */
@Data
public class RuleSearchResponse {
    private Page page;

    private List<JSONObject> rules = new ArrayList<>();
}
