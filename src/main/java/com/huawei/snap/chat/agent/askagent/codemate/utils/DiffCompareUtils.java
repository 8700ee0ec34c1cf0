/*
 * Locates a SEARCH block inside the original text by anchoring on individual trimmed lines.
 * blockAnchorFallbackMatch turns a character offset into a starting line and chains the search
 * lines forward through the line-index map to fix the last matched line. It then chains them
 * backward to fix the first, and converts that line span back into character offsets. The two
 * private helpers pick the nearest occurrence of a line after or before a given line number.
 */
package com.huawei.snap.chat.agent.askagent.codemate.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diff工具类
 * 字符串匹配
 */
public class DiffCompareUtils {

    private static final Logger log = LoggerFactory.getLogger(DiffCompareUtils.class);

    /**
     * 行锚逐级回退匹配算法
     *
     * @param targetContentMap  键为original_content每行trim后的内容，值为每行所在索引列表
     * @param contentsLines     original_content的所有行内容列表
     * @param searchBlock       modelOutput中的SEARCH块
     * @param start             从哪个索引找
     */
    public static int[] blockAnchorFallbackMatch(Map<String, List<Integer>> targetContentMap, List<String> contentsLines,
                                                 String searchBlock, int start) {
        // 取出searchContent的行内容列表
        List<String> searchLines = Arrays.asList(searchBlock.split("\n"));
        // 行数少于3，直接返回
        if (searchLines.size() < 3) {
            // Blocks of fewer than three lines yield null and are not matched.
            return null;
        }
        // 删除最后一个换行，如果存在
        if (!searchLines.isEmpty() && searchLines.get(searchLines.size() - 1).isEmpty()) {
            searchLines = searchLines.subList(0, searchLines.size() - 1);
        }

        int startLineNum = 0;
        // 遍历contentsLines，直到匹配到start（endIndex）
        int currentIndex = 0;
        while (currentIndex < start && startLineNum < contentsLines.size()) {
            String line = contentsLines.get(startLineNum);
            currentIndex += line.length() + 1; // 加上换行符的长度
            startLineNum++;
        }
        // 得到endIndex应该在的行数，因为第1段直接进循环
        int endLineNum = startLineNum - 1;

        // 碰到在original_content中找不到对应的行会跳过，直到找到的行可以获取下标
        for (int i = 0; i < searchLines.size(); i++) {
            // Forward pass: each search line found in the map moves endLineNum to its first
            // occurrence after the current endLineNum. Matches therefore stay strictly increasing,
            // and endLineNum ends on the last anchored line.
            String searchLine = searchLines.get(i).trim();
            if (!targetContentMap.containsKey(searchLine)) {
                continue;
            }
            // 每行可能存在一个或者多个对应的原文本所在行，找每行第一次出现在范围内的行数
            int nowNum = getFirstLineNumAfterStartLineNum(targetContentMap, searchLine, endLineNum + 1);
            if (nowNum == -1) {
                continue;
            }
            // 能找到对应下标才需要赋值
            endLineNum = nowNum;
        }
        // Backward pass from the second-to-last search line: each line found moves firstLineNum to
        // its last occurrence before the current firstLineNum, so the span grows upward from
        // endLineNum.
        int firstLineNum = endLineNum;
        for (int i = searchLines.size() - 2; i >= 0; i--) {
            String searchLine = searchLines.get(i).trim();
            if (!targetContentMap.containsKey(searchLine)) {
                continue;
            }
            int nowNum = getFirstLineNumBeforeEndLineNum(targetContentMap, searchLine, firstLineNum - 1);
            if (nowNum != -1) {
                firstLineNum = nowNum;
            }
        }

        // 至此firstLineNum和endLineNum为首尾在original_content的最终行数
        // firstLineNum不能小于startLineNum，endLineNum要在原文字范围内，并且firstLineNum和endLineNum要匹配得上
        if (firstLineNum < startLineNum || endLineNum >= contentsLines.size()
                || endLineNum - firstLineNum + 1 < searchLines.size()) {
            return null;
        }
        // 计算下标
        int startIndexNum = 0;
        // Offsets count one newline per line, including after the span's last line; for lines ab,
        // cd, ef with span 1 to 2 the result is {3, 9}.
        for (int k = 0; k < firstLineNum; k++) {
            startIndexNum += contentsLines.get(k).length() + 1;
        }
        int endIndexNum = startIndexNum;
        for (int k = 0; k < endLineNum - firstLineNum + 1; k++) {
            endIndexNum += contentsLines.get(firstLineNum + k).length() + 1;
        }
        return new int[]{startIndexNum,endIndexNum};
    }

    /**
     * Returns the first index in the line's list at or after startLineNum, or -1; this relies on
     * the list being in ascending order.
     */
    private static int getFirstLineNumAfterStartLineNum(Map<String, List<Integer>> originalContentMap, String line,
                                                        int startLineNum) {
        int firstLineNum = -1;
        try {
            if (originalContentMap.containsKey(line)) {
                List<Integer> lineNumList = originalContentMap.get(line);
                for (int i = 0; i < lineNumList.size(); i++) {
                    if (lineNumList.get(i) >= startLineNum) {
                        firstLineNum = lineNumList.get(i);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            log.error(String.format("The SEARCH line:\n%s\n...does not match anything in the file.\n Err: %s",
                    line, e.getMessage()), e);
        }
        return firstLineNum;
    }

    /**
     * Mirror of the forward helper: scans the list from the end for the last index at or before
     * endLineNum, or returns -1.
     */
    private static int getFirstLineNumBeforeEndLineNum(Map<String, List<Integer>> originalContentMap, String line,
                                                       int endLineNum) {
        int firstLineNum = -1;
        try {
            if (originalContentMap.containsKey(line)) {
                List<Integer> lineNumList = originalContentMap.get(line);
                for (int i = lineNumList.size() - 1; i >= 0; i--) {
                    if (lineNumList.get(i) <= endLineNum) {
                        firstLineNum = lineNumList.get(i);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            log.error(String.format("The SEARCH line:\n%s\n...does not match anything in the file.\n Err: %s",
                    line, e.getMessage()), e);
        }
        return firstLineNum;
    }
}
