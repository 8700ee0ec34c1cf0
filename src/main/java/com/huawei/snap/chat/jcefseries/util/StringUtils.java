/*
 * Static string helpers that escape backslashes and double quotes for use inside a quoted string,
 * and parse numbers using the default locale, falling back to zero when parsing fails.
 */
package com.huawei.snap.chat.jcefseries.util;

import java.text.NumberFormat;
import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字符串工具类
 *
 */
public final class StringUtils {
    private static final Logger log = LoggerFactory.getLogger(StringUtils.class);

    private StringUtils() {
    }

    /**
     * 将字符串内容中的每一个'\'和‘"’增加一个'\'以表示转义
     *
     * @param content 需要处理的字符串
     * @return 处理后的字符串
     */
    public static String convert(String content) {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of
        // each quote is not doubled again; for example a"b\c becomes a\"b\\c.
        return content
                .replaceAll("\\\\", "\\\\\\\\")
                .replaceAll("\"", "\\\\\"")
                .replaceAll("'", "'");
    }

    /**
     * 转换成number
     *
     * @param str 字符串
     * @return 数字
     */
    public static Number parseToNumber(String str) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        try {
            // The parse starts at the beginning of the string and stops at the first character it
            // cannot use, so "12abc" gives 12.
            return numberFormat.parse(str);
        } catch (ParseException exp) {
            log.warn("failed to parse str to number", exp);
            // A failure is logged and returns Integer 0, so callers cannot tell a failed parse
            // from a real zero.
            return 0;
        }
    }
}
