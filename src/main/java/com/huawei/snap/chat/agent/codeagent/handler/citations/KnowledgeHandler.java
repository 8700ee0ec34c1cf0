/*
 * Tags the display text with # plus the reference's displayName and passes the reference through
 * unchanged; a null displayName appends the word null.
 */
package com.huawei.snap.chat.agent.codeagent.handler.citations;

import com.alibaba.fastjson.JSONObject;

/**
 * 基于 knowledge 的引用处理器
 */
public class KnowledgeHandler implements ReferenceBase {

    @Override
    public JSONObject handleRequest(JSONObject referenceEntity, StringBuilder showText) {
        showText.append("#").append(referenceEntity.getString("displayName")).append(" ");
        return referenceEntity;
    }
}
