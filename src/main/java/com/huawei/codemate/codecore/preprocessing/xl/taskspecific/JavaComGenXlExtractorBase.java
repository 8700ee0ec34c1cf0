/*
 * Holds the map keys shared by the comment-generation extractors, plus the helper they use to
 * re-indent text that was sliced from the middle of a line.
 */
package com.huawei.codemate.codecore.preprocessing.xl.taskspecific;

import java.util.Collections;

/**
 * JavaComGenXlExtractorBase
 */
public abstract class JavaComGenXlExtractorBase {
    public static final String CONTENT_BEFORE_CURSOR = "content_before_cursor";
    public static final String CONTENT_AFTER_CURSOR = "content_after_cursor";
    public static final String TARGET_FUNCTION = "target_function";
    public static final String FOLLOW_FUNCTIONS = "follow_functions";
    public static final String ABOVE_FUNCTIONS = "above_functions";
    public static final String FIM_TARGET_FUNCTION = "fim_target_function";

    /**
     * extractTrailingSpaces 提取最后一个换行符后空格子串
     *
     * @param content 任意内容
     * @return 与最后一个换行符后字符数等长的空格串，无换行符时为空串
     */
    public String extractTrailingSpaces(String content) {
        String trailingSpaces = "";

        if (content.contains(String.valueOf('\n'))) {
            // Counts the characters after the last line break and returns that many spaces, so
            // each tab becomes one space: "\n\t\t" gives 3-0-1 = 2 spaces and "\n    " gives 4,
            // while text with no line break gives "".
            int n = content.length() - content.lastIndexOf(String.valueOf('\n')) - 1;
            trailingSpaces = String.join("", Collections.nCopies(n, String.valueOf(' ')));
        }

        return trailingSpaces;
    }
}
