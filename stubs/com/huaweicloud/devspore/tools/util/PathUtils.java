/*
 * Stand-in for the code agent tool library's path helper (com.huaweicloud.devspore.tools.util.PathUtils), which no
 * registry serves: line ending normalisation.
 */
package com.huaweicloud.devspore.tools.util;

public final class PathUtils {
    private PathUtils() {
    }

    /** Rewrites every line ending (CRLF, CR, LF) as the given style: "LF" or "CRLF". */
    public static String normalizeLineEndings(String text, String style) {
        if (text == null) {
            return null;
        }
        String lf = text.replace("\r\n", "\n").replace('\r', '\n');
        return "CRLF".equalsIgnoreCase(style) ? lf.replace("\n", "\r\n") : lf;
    }
}
