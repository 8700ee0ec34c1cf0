/*
 * Holds a Chinese and an English name bound from the JSON keys alias_zh_cn and alias_en_us.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 中英文别名
 */
@Data
public class Alias {
    @JSONField(name = "alias_zh_cn")
    private String zhName;

    @JSONField(name = "alias_en_us")
    private String enName;
}
