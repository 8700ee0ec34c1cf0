/*
 * Turns a file reference into an object of type file whose path is an @file: marker, optionally
 * followed by a line range, and adds a #name tag to the shared display text. handleRequest reads
 * the fields from the reference, and buildTemplate formats the marker.
 */
package com.huawei.snap.chat.agent.codeagent.handler.citations;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;

/**
 * 基于 file 文件的引用处理器
 */
@Slf4j
public class FileHandler implements ReferenceBase {
    private static final String FILE_PATH_TEMPLATE = "@file:${path}";

    private static final String RANGE_TEMPLATE = "(${startRange}-${endRange})";

    @Override
    public JSONObject handleRequest(JSONObject referenceEntity, StringBuilder showText) {
        // The tag always uses name, even when displayName is set, so the tag and the returned
        // displayName can differ.
        showText.append("#").append(referenceEntity.getString("name")).append(" ");
        String path = referenceEntity.getString("path");
        String startRange = null;
        String endRange = null;
        // The range is read only when line_range is present and not empty; start and end are read
        // as strings, so numeric values arrive as their text.
        if (referenceEntity.containsKey("line_range") && !referenceEntity.getJSONObject("line_range").isEmpty()) {
            JSONObject lineRange = referenceEntity.getJSONObject("line_range");
            startRange = lineRange.getString("start");
            endRange = lineRange.getString("end");
        }
        String result = buildTemplate(path, startRange, endRange);
        JSONObject resulObj = new JSONObject();
        resulObj.put("type", "file");
        resulObj.put("path", result);
        String displayName = referenceEntity.getString("displayName");
        if (StringUtils.isNotEmpty(displayName)) {
            resulObj.put("displayName", displayName);
        } else {
            resulObj.put("displayName", referenceEntity.getString("name"));
        }
        return resulObj;
    }

    /**
     * 构建返回格式
     *
     * @param path       path
     * @param startRange 开始行号
     * @param endRange   结束行号
     * @return 结果
     */
    private static String buildTemplate(String path, String startRange, String endRange) {
        // Map.of rejects null, so a reference without a path throws here. Example: src/A.java with
        // start 3 and end 10 gives @file:src/A.java(3-10), and a null or blank bound gives just
        // @file:src/A.java.
        String result = new StringSubstitutor(Map.of("path", path)).replace(FILE_PATH_TEMPLATE);
        // 如果包含 startRange 和 endRange
        boolean hasRange = startRange != null && !startRange.isBlank() && endRange != null && !endRange.isBlank();
        if (hasRange) {
            // Both bounds are trimmed first, so " 3" and "10 " still give (3-10).
            Map<String, String> rangeMap = Map.of("startRange", startRange.trim(), "endRange", endRange.trim());
            String rangeStr = new StringSubstitutor(rangeMap).replace(RANGE_TEMPLATE);
            result = result + rangeStr;
        }
        return result;
    }
}
