package com.huawei.utcore.java.agent.util;

import lombok.Data;

/**
 * Search results in files, as the search tool lists them.
 */
public class RipGrepUtil {
    /**
     * One matching line of a file.
     */
    @Data
    public static class SearchResult {
        /**
         * Path of the file the matching line was found in, as the search tool reports it.
         */
        private String filePath;

        private int lineNumber;

        private String text;
    }
}
