/*
 * Holds one next-edit suggestion from the model. The constructor splits the raw output into a
 * first-line hint and the remaining rewrite lines, then turns each rewrite line into a diff entry
 * map. The line range, file name and original or suggested code are filled in afterwards through
 * the Lombok setters.
 */
package com.huawei.snap.nes.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@Data
@NoArgsConstructor
public class NextEditData {
    private String id;
    private String requestId;
    private String modelOutput;
    private String editSuggestion;
    private String codeRewriteStr;
    private List<JSONObject> diffInfos;
    private String trigger;
    // 毫秒值
    private Long createdTimestamp;
    private String inferenceTime;

    private String originalCode;
    private String suggestCode;
    private Integer startLine;
    private Integer endLine;
    private String fileName;

    /**
     * The timestamp is taken when the object is built. Parsing runs only for non-blank output;
     * otherwise editSuggestion, codeRewriteStr and diffInfos stay null.
     */
    public NextEditData(String id, String requestId, String modelOutput, String inferenceTime, String trigger) {
        this.id = id;
        this.requestId = requestId;
        this.modelOutput = modelOutput;
        this.inferenceTime = inferenceTime;
        this.createdTimestamp = System.currentTimeMillis();
        this.trigger = trigger;
        if (StringUtils.isNotBlank(modelOutput)) {
            // 第一行是跳转提示语
            this.editSuggestion = modelOutput.split("\n")[0];
            // 从第二行开始是代码刷新
            this.codeRewriteStr = modelOutput.substring(modelOutput.indexOf("\n") + 1);
            setDiffInfos();
        }
    }

    /**
     * Both line fields must be set first, since they are unboxed here; equal start and end lines
     * count as single-line.
     */
    public boolean isMultiline() {
        return endLine > startLine;
    }

    /**
     * Builds a new list on each call. Because split drops trailing empty strings, "a\n\n" gives
     * one element.
     */
    public List<String> getCodeRewrite() {
        return StringUtils.isBlank(codeRewriteStr) ? Collections.emptyList() :
                Arrays.stream(codeRewriteStr.split("\n")).collect(Collectors.toList());
    }

    // 按行解析为diff信息："+| "为新增行，"-| "为删除行，其余为修改行
    private void setDiffInfos() {
        List<String> rewriteList = getCodeRewrite();
        // 初始化列表大小
        diffInfos = new ArrayList<>(rewriteList.size());
        try {
            for (String rewrite : rewriteList) {
                // 解析新增行的刷新信息
                if (rewrite.startsWith("+| ")) {
                    JSONObject extraDiffInfo = new JSONObject();
                    extraDiffInfo.put("added", true);
                    extraDiffInfo.put("count", 1);
                    // Strips the three-character marker, so "+| int x;" stores "int x;".
                    extraDiffInfo.put("value", rewrite.substring(3));
                    diffInfos.add(extraDiffInfo);
                    // 解析删除行的刷新信息
                } else if (rewrite.startsWith("-| ")) {
                    JSONObject extraDiffInfo = new JSONObject();
                    extraDiffInfo.put("removed", true);
                    extraDiffInfo.put("count", 1);
                    extraDiffInfo.put("value", rewrite.substring(3));
                    diffInfos.add(extraDiffInfo);
                    // 解析修改行的刷新信息
                } else {
                    JSONObject extraDiffInfo = new JSONObject();
                    extraDiffInfo.put("modified", true);
                    extraDiffInfo.put("count", 1);
                    // Unmarked lines keep their full text as both before and after.
                    extraDiffInfo.put("before", rewrite);
                    extraDiffInfo.put("after", rewrite);
                    diffInfos.add(extraDiffInfo);
                }
            }
        } catch (Exception e) {
            log.error("Failed to parse rewrite content {}, e={}", rewriteList, e);
        }
    }
}
