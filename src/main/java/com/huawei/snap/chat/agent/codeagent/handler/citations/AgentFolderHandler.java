/*
 * Turns a folder reference into one folder_content block per entry of its files_map array, with
 * every block using the reference's path. It returns the joined blocks under the fileList key and
 * leaves the display text untouched.
 */
package com.huawei.snap.chat.agent.codeagent.handler.citations;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.util.CodeAgentConstant;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 智能体folder类型引用文件处理器
 */
@Slf4j
public class AgentFolderHandler implements ReferenceBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(AgentFolderHandler.class);
    /**
     * The ${path} and ${fileList} placeholders are filled by StringSubstitutor.
     */
    private static final String FOLDER_TEMPLATE = "<folder_content path = \"${path}\">\n${fileList}\n</folder_content>";

    @Override
    public JSONObject handleRequest(JSONObject referenceEntity, StringBuilder showText) {
        StringBuilder stringBuilder = new StringBuilder();
        String path = referenceEntity.getString("path");
        // One map is reused for every entry: path is set once, and fileList is overwritten before
        // each substitution.
        Map<String, Object> msgMap = new HashMap<>();
        msgMap.put("path", path);
        // files_map must be present, because getJSONArray returns null for a missing key and
        // forEach would then throw. Each entry must be a JSONObject that has filePath. Example:
        // path src with entries a.java and b.java gives two blocks, each followed by NEW_LINE.
        referenceEntity.getJSONArray("files_map").forEach(folder -> {
            JSONObject folderRef = (JSONObject) folder;
            msgMap.put("fileList", folderRef.getString("filePath"));
            stringBuilder.append(new StringSubstitutor(msgMap).replace(FOLDER_TEMPLATE)).append(CodeAgentConstant.NEW_LINE);
        });
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("fileList", stringBuilder.toString());
        return jsonObject;
    }
}
