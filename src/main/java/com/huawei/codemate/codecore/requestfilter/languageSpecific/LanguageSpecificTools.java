/*
 * Line and offset helpers; line numbers count from 1.
 */
package com.huawei.codemate.codecore.requestfilter.languageSpecific;

import com.intellij.openapi.util.TextRange;

public class LanguageSpecificTools {
    public static String getLine(String text, int n) {
        String[] lines = text.split("\n");
        if (lines.length >= n) {
            return lines[n - 1];
        }
        return "";
    }

    public static String getBackwardsLine(String text, int n) {
        String[] lines = text.split("\n");
        // split drops trailing empty strings, so a text ending in a newline counts as having an
        // empty last line: "a\nb" gives "b" for n 1, but "a\nb\n" gives "".
        if (n == 1 && text.endsWith("\n")) {
            return "";
        }
        if (lines.length >= n) {
            return lines[lines.length - n];
        }
        return "";
    }

    public static boolean contains(TextRange range, int offset) {
        if (range.getStartOffset() < offset && range.getEndOffset() > offset) {
            return true;
        }
        return false;
    }
}
