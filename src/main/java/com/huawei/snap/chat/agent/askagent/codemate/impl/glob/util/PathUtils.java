package com.huawei.snap.chat.agent.askagent.codemate.impl.glob.util;

/**
 * 路径工具类
 */
public final class PathUtils {
    private PathUtils() {
    }

    /**
     * 转为 POSIX 形式的路径（分隔符为 '/'）
     *
     * @param path 路径
     * @return POSIX 路径
     */
    public static String toPosixPath(String path) {
        // Only backslashes change: "C:\a\b" gives "C:/a/b", and the drive letter is kept.
        return path == null ? null : path.replace('\\', '/');
    }
}
