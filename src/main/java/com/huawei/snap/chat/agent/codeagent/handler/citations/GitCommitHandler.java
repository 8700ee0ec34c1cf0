/*
 * Handles a commit reference by tagging the display text with #git and returning the same
 * reference object, setting its displayName to git when that is null or empty.
 */
package com.huawei.snap.chat.agent.codeagent.handler.citations;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 基于 git 文件的引用处理器
 */
public class GitCommitHandler implements ReferenceBase {

    @Override
    public JSONObject handleRequest(JSONObject referenceEntity, StringBuilder showText) {
        showText.append("#").append("git").append(" ");
        String displayName = referenceEntity.getString("displayName");
        if (StringUtils.isEmpty(displayName)) {
            referenceEntity.put("displayName", "git");
        }
        return referenceEntity;
    }
}
