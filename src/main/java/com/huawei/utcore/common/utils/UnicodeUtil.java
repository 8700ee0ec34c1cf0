package com.huawei.utcore.common.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符判断
 */
public class UnicodeUtil {
    // 加入中文标点符号
    private static final Set<Integer> CHINESE_PUNCTUATION_SET = new HashSet<>(Arrays.asList(183, 215, 8211, 8212,
        8216, 8217, 8220, 8221, 8230, 12289, 12290, 12296, 12297, 12298, 12299, 12300, 12301, 12302, 12303, 12304,
        12305, 12308, 12309, 65281, 65288, 65289, 65292, 65294, 65306, 65307, 65311));

    /**
     * TAB (9), LF (10) and CR (13) are the only control characters accepted.
     */
    private static final Set<Integer> CONTROL_SET = new HashSet<>(Arrays.asList(9, 10, 13));

    /**
     * 是否是汉字
     *
     * @param c 带判断的字符
     * @return true or false
     */
    public static boolean isChineseChar(int c) {
        // CJK Unified Ideographs 中日韩统一表意文字区
        if (c >= 0x4E00 && c <= 0x9FD5) {
            return true;
        }

        // CJK Unified Ideographs Extension A 中日韩统一汉字扩展A区
        if (c >= 0x3400 && c <= 0x4DB5) {
            return true;
        }

        // CJK Unified Ideographs Extension B 中日韩统一汉字扩展B区
        if (c >= 0x20000 && c <= 0x2A6D6) {
            return true;
        }

        // CJK Unified Ideographs Extension C 中日韩统一汉字扩展C区
        if (c >= 0x2A700 && c <= 0x2B734) {
            return true;
        }

        // CJK Unified Ideographs Extension D 中日韩统一汉字扩展D区
        return c >= 0x2B740 && c <= 0x2B81D;
    }

    /**
     * 是否为字母，数字或常用符号
     *
     * @param c 欲判断的码点
     * @return true or false
     */
    public static boolean isLetterOrNumberOrPunctuation(int c) {
        // Printable ASCII from space (0x20) to tilde (0x7E), inclusive; DEL and all non-ASCII
        // letters are excluded.
        return c >= 0x20 && c <= 0x7E;
    }

    /**
     * 保留中文标点符号
     *
     * @param codePoint 字符码点
     * @return true or false
     */
    public static boolean isChinesePunctuation(int codePoint) {
        return CHINESE_PUNCTUATION_SET.contains(codePoint);
    }

    /**
     * 支持TAB(09) LF（0A）CR（0D）
     * @param codePoint 字符点
     * @return true or false
     */
    public static boolean isCtrl(int codePoint) {
        return CONTROL_SET.contains(codePoint);
    }

    public static boolean isEmoji(int codePoint) {
        // Covers only 0x1F300 to 0x1F64F; emoji outside this range are treated as special
        // characters.
        return (codePoint >= 0x1F300 && codePoint <= 0x1F64F);
    }

    /**
     * 查找第一个特殊字符
     *
     * @param text   源字符串
     * @return 第一个特殊字符，没有则返回空字符串
     */
    public static String getSpecialCharacter(String text) {
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        for (int i = 0; i < text.length();) {
            int codePoint = text.codePointAt(i);
            // The accept rule here must stay identical to the one in handleSensitive, or that
            // method could skip input it would change, or change input it should skip.
            if (!(UnicodeUtil.isChineseChar(codePoint) || UnicodeUtil.isChinesePunctuation(codePoint)
                || UnicodeUtil.isLetterOrNumberOrPunctuation(codePoint) || UnicodeUtil.isEmoji(codePoint)
                || UnicodeUtil.isCtrl(codePoint))) {
                // Returns the whole code point, so a supplementary character yields a two-char
                // string rather than a lone surrogate.
                return text.substring(i, i + Character.charCount(codePoint));
            }
            // Advance by code point, not by char, so that both halves of a surrogate pair are read
            // together as one value; otherwise each half would be tested alone.
            i += Character.charCount(codePoint);
        }
        return "";
    }

    /**
     * 处理特殊字符
     *
     * @param field  需要处理的字符串
     * @return 处理后的字符串
     */
    public static String handleSensitive(String field) {
        // Returns the input unchanged when no code point fails the checks below, including null
        // and empty input. Otherwise each failing code point becomes one space, so a surrogate
        // pair (two chars) shrinks to one char.
        if (StringUtils.isEmpty(getSpecialCharacter(field))) {
            return field;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < field.length();) {
            int codePoint = field.codePointAt(i);
            if (UnicodeUtil.isChineseChar(codePoint) || UnicodeUtil.isChinesePunctuation(codePoint)
                || UnicodeUtil.isLetterOrNumberOrPunctuation(codePoint) || UnicodeUtil.isEmoji(codePoint)
                || UnicodeUtil.isCtrl(codePoint)) {
                sb.append(field, i, i + Character.charCount(codePoint));
            } else {
                sb.append(" ");
            }
            i += Character.charCount(codePoint);
        }
        return sb.toString();
    }
}
