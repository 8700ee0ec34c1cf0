/*
 * Turns a folder reference into an object of type folder with an @folder: header, a display name
 * and a file_tree list of the files under it. It also adds a #name tag to the shared display text.
 */
package com.huawei.snap.chat.agent.codeagent.handler.citations;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ReferenceFolderEntity;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;

/**
 * 基于folder文件的引用处理器
 */
@Slf4j
public class FolderHandler implements ReferenceBase {
    private static final String FOLDER_TEMPLATE = "@folder:${path}";
    private static final String FILE_ITEM_TEMPLATE = "${filePath}";

    @Override
    public JSONObject handleRequest(JSONObject referenceEntity, StringBuilder showText) {
        showText.append("#").append(referenceEntity.getString("name")).append(" ");
        JSONObject resultObj = new JSONObject();
        String path = referenceEntity.getString("path");
        resultObj.put("type", "folder");
        String displayName = referenceEntity.getString("displayName");
        if (StringUtils.isNotEmpty(displayName)) {
            resultObj.put("displayName", displayName);
        } else {
            // Without a displayName, the raw path is shown rather than the name used in the tag.
            resultObj.put("displayName", path);
        }
        String folderHeader = new StringSubstitutor(Map.of("path", path)).replace(FOLDER_TEMPLATE);
        resultObj.put("path", folderHeader);
        JSONArray list = new JSONArray();
        // An absent, null or empty files_map leaves file_tree as an empty array rather than
        // omitting the key.
        if (referenceEntity.containsKey("files_map")
                && referenceEntity.getJSONArray("files_map") != null
                && !referenceEntity.getJSONArray("files_map").isEmpty()) {
            referenceEntity.getJSONArray("files_map").forEach(folder -> {
                // Entries must already be ReferenceFolderEntity instances for this cast. The item
                // template adds nothing, so each list element is just the file path.
                ReferenceFolderEntity fileObj = (ReferenceFolderEntity) folder;
                String filePath = new StringSubstitutor(Map.of("filePath", fileObj.getFilePath())).replace(FILE_ITEM_TEMPLATE);
                list.add(filePath);
            });
        }
        resultObj.put("file_tree", list);
        return resultObj;
    }
}
