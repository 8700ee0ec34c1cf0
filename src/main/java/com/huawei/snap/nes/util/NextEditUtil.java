/*
 * Parses a model response into NextEditData. It finds the first "@@ file:line" header, collects
 * every "-|" line as the original code and every "+|" line as the suggested code, and returns null
 * when there is no header.
 */
package com.huawei.snap.nes.util;

import com.huawei.snap.nes.model.NextEditData;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 下一次编辑补全工具类
 */
public class NextEditUtil {
    /**
     * Group 1 is a file name without whitespace; group 2 is a decimal line number.
     */
    private static final Pattern FILE_PATTERN = Pattern.compile("@@\\s+(\\S+):(\\d+)");

    /**
     * MULTILINE makes ^ and $ match at each line. Leading whitespace before the marker is allowed,
     * and the lazy group drops trailing whitespace from the captured text.
     */
    private static final Pattern DELETE_PATTERN = Pattern.compile("^\\s*-\\|(.*?)\\s*$", Pattern.MULTILINE);

    private static final Pattern ADD_PATTERN = Pattern.compile("^\\s*\\+\\|(.*?)\\s*$", Pattern.MULTILINE);

    /**
     * 解析编辑补全响应
     *
     * @param id 请求id
     * @param requestId 卡片模型请求id
     * @param response 响应内容
     * @param inferenceTime 推理耗时
     * @param trigger 触发方式
     * @return 编辑补全数据，未找到文件位置时返回null
     */
    public static NextEditData getEditSuggestionFromResponse(String id, String requestId, String response,
            String inferenceTime, String trigger) {
        NextEditData result = new NextEditData(id, requestId, response, inferenceTime, trigger);

        Matcher fileMatcher = FILE_PATTERN.matcher(response);
        if (fileMatcher.find()) {
            result.setFileName(fileMatcher.group(1));
            // Converts the header's 1-based line to 0-based, so "@@ a.java:12" gives 11. A number
            // too large for int throws NumberFormatException.
            int startLine = Integer.parseInt(fileMatcher.group(2)) - 1;
            result.setStartLine(startLine);

            List<String> deletedLines = new ArrayList<>();
            // Both marker scans run over the whole response, not only the text after the header.
            Matcher deleteMatcher = DELETE_PATTERN.matcher(response);
            while (deleteMatcher.find()) {
                deletedLines.add(deleteMatcher.group(1));
            }
            result.setOriginalCode(String.join("\n", deletedLines));
            // endLine is inclusive: three deleted lines starting at 11 give 13, and with no
            // deletions the range is the start line alone.
            if (!deletedLines.isEmpty()) {
                result.setEndLine(startLine + deletedLines.size() - 1);
            } else {
                result.setEndLine(startLine);
            }

            List<String> addedLines = new ArrayList<>();
            Matcher addMatcher = ADD_PATTERN.matcher(response);
            while (addMatcher.find()) {
                addedLines.add(addMatcher.group(1));
            }
            // With no "+|" lines the suggested code is an empty string.
            result.setSuggestCode(String.join("\n", addedLines));

            return result;
        }
        return null;
    }
}
