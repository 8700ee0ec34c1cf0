/*
 * Fastjson-bound settings update that says whether to keep conversation context and whether to
 * collapse the thinking-process display. Both are primitive booleans, so an absent field reads as
 * false.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 插件配置更新
 */
@Data
public class PluginConfigChange {
    @JSONField(name = "needKeepContext")
    private boolean needKeepContext;

    @JSONField(name = "needCollapseThinkingProcess")
    private boolean needCollapseThinkingProcess;
}
