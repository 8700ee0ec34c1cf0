/*
 * Finds the character range of a file that best matches a block of search text when the block does
 * not appear verbatim, anchoring on single lines that do occur. The caller's map from trimmed line
 * text to line numbers drives two passes: a forward pass fixes the last anchored line and a
 * backward pass fixes the first. The span between them, extra lines included, becomes the match.
 * Both helpers return -1 when a line has no occurrence on the required side.
 */
package com.huawei.snap.chat.tool.diff;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiffCompareUtils {
    private static final Logger log = LoggerFactory.getLogger(DiffCompareUtils.class);

    /**
     * 在查找行不出现于原文件时，进行定位。
     * 方法核心逻辑：
     * （1）顺序向下，寻找在原文件中，最后出现的那个查找行；
     * （2）逆序向上，寻找在原文件中，下一条查找行之前出现的那个查找行。
     * （3）将上述两个行号之间的所有内容，作为最终匹配替换的内容。这样如果冗余部分不在查找块前后，那么就可以定位在里面。
     * @param targetContentMap targetContentMap
     * @param originalLines originalLines
     * @param searchContent searchContent
     * @param startIndex startIndex
     * @return int []
     */
    public static int[] blockAnchorFallbackMatch(Map<String, List<Integer>> targetContentMap,
                                      List<String> originalLines, String searchContent, int startIndex) {
        List<String> searchLines = Arrays.asList(searchContent.split("\n"));

        // Blocks shorter than three lines give null, because too few lines remain to anchor on.
        if (searchLines.size() < 3) {
            return null;
        }
        // 去掉末尾的空行
        if (!searchLines.isEmpty() && searchLines.get(searchLines.size() - 1).isEmpty()) {
            searchLines = searchLines.subList(0, searchLines.size() - 1);
        }

        int startLineNum = 0;
        int currentIndex = 0;
        // Turns the character offset startIndex into the first line starting at or after it,
        // counting one newline per line; e.g. lines of length 2, 3, 1 with startIndex 4 give
        // startLineNum 2, while startIndex 3 gives 1.
        while (currentIndex < startIndex && startLineNum < originalLines.size()) {
            currentIndex += originalLines.get(startLineNum).length() + 1;
            startLineNum++;
        }
        // Starting one before startLineNum lets the first lookup, which searches from endLineNum +
        // 1, accept startLineNum itself.
        int endLineNum = startLineNum - 1;

        // 正序开始按searchLines内容寻找在原文件内出现的行
        for (int i = 0; i < searchLines.size(); i++) {
            String line = searchLines.get(i).trim();
            if (targetContentMap.containsKey(line)) {
                int nowNum = getFirstLineNumAfterStartLineNum(targetContentMap, line, endLineNum + 1);
                if (nowNum != -1) {
                    endLineNum = nowNum;
                }
            }
        }
        int firstLineNum = endLineNum;

        // 倒序，再从下一条出现的searchLine之前寻找本行出现的行
        for (int i = searchLines.size() - 2; i >= 0; i--) {
            String line = searchLines.get(i).trim();
            if (targetContentMap.containsKey(line)) {
                int nowNum = getFirstLineNumBeforeEndLineNum(targetContentMap, line, firstLineNum - 1);
                if (nowNum != -1) {
                    firstLineNum = nowNum;
                }
            }
        }
        // Rejects spans that start before startLineNum or hold fewer lines than the search block;
        // if nothing anchored, firstLineNum is startLineNum - 1 and the first test fails.
        if (!(firstLineNum >= startLineNum && endLineNum < originalLines.size()
                && (endLineNum - firstLineNum + 1) >= searchLines.size())) {
            return null;
        }
        // 将最终找到的行号（可能有冗余行），作为替换的原内容
        int matchStartIndex = 0;
        // With lines of length 2, 3, 1, firstLineNum 1 and endLineNum 2 give start 3 and end 3 + 4
        // + 2 = 9, the end being exclusive.
        for (int k = 0; k < firstLineNum; k++) {
            matchStartIndex += originalLines.get(k).length() + 1;
        }
        int matchEndIndex = matchStartIndex;
        for (int k = 0; k < endLineNum - firstLineNum + 1; k++) {
            matchEndIndex += originalLines.get(firstLineNum + k).length() + 1;
        }
        return new int[]{matchStartIndex, matchEndIndex};
    }

    /**
     * Relies on ascending lists and returns the first number at or above startLineNum.
     */
    private static int getFirstLineNumAfterStartLineNum(Map<String, List<Integer>> originalContentMap,
                                                        String line, int startLineNum) {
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
            log.error(String.format("The SEARCH line:\n%s\n...does not match anything in the file.\n Err: %s", line,
                e.getMessage()), e);
        }
        return firstLineNum;
    }

    /**
     * Scans from the end and returns the last number at or below endLineNum.
     */
    private static int getFirstLineNumBeforeEndLineNum(Map<String, List<Integer>> originalContentMap,
                                                       String line, int endLineNum) {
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
            log.error(String.format("The SEARCH line:\n%s\n...does not match anything in the file.\n Err: %s", line,
                e.getMessage()), e);
        }
        return firstLineNum;
    }

}
