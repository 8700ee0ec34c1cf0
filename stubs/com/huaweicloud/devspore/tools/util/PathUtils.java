/* Stand-in for the cloud toolkit's PathUtils: only the members the plug-in calls. */
package com.huaweicloud.devspore.tools.util;

public final class PathUtils {
    private PathUtils() {
    }

    /**
     * Gives the text with every line ending ("\r\n", "\r", "\n") turned into the named one: "LF", "CRLF" or "CR".
     */
    public static String normalizeLineEndings(String text, String lineEnding) {
        if (text == null) {
            return null;
        }
        String separator = "CRLF".equalsIgnoreCase(lineEnding) ? "\r\n" : "CR".equalsIgnoreCase(lineEnding) ? "\r" : "\n";
        return text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", separator);
    }
}
