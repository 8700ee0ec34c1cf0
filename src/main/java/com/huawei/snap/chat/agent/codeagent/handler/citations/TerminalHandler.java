/*
 * Tags the display text with #terminal and returns the same reference object, writing terminal
 * into its displayName when that is null or empty.
 */
package com.huawei.snap.chat.agent.codeagent.handler.citations;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 基于 terminal 文件的引用处理器
 */
public class TerminalHandler implements ReferenceBase {

    @Override
    public JSONObject handleRequest(JSONObject item, StringBuilder showText) {
        showText.append("#").append("terminal").append(" ");
        String displayName = item.getString("displayName");
        if (StringUtils.isEmpty(displayName)) {
            item.put("displayName", "terminal");
        }
        return item;
    }
}
