/*
 * Records the outcome of one test generation run: status, generated line count, case counts,
 * milliseconds spent, failure text, and the file and URL it belongs to. One constructor starts a
 * record marked as failed, to be filled in later through setters; the other counts lines from the
 * generated content straight away. Lines are counted only while the status is not a failure, so
 * setResult has to come before setContent.
 */
package com.huawei.utcore.common.log;

import com.huawei.utcore.common.utils.CommonContentUtil;

/**
 * A class that records the status, generated content, and time consumed of the test case generation task.
 */
public class GenerationResult {

    /**
     * result枚举类：success(成功)，failure(失败)
     */
    public enum Result {
        /**
         * success
         */
        SUCCESS("success"),
        /**
         * failure
         */
        FAILURE("failure");

        private final String result;

        Result(String result) {
            this.result = result;
        }

        @Override
        public String toString() {
            return this.result;
        }

        /**
         * Treats a missing status as failure, so both null and FAILURE return true.
         */
        public static boolean isFailed(Result result) {
            return result == null || result == FAILURE;
        }
    }

    /**
     * 任务执行状态 Result.SUCCESS : 成功 Result.FAILURE : 失败
     */
    private Result result;

    /**
     * 创建的行数
     */
    private long createLines;

    /**
     * 成功用例数
     */
    private long succeedCases;

    /**
     * 失败用例数
     */
    private final long failedCases;

    /**
     * 生成用例消耗的毫秒数
     */
    private long costs;

    /**
     * 失败的原因
     */
    private String failedInfo;

    /**
     * 生成用例的地址信息
     */
    private String gitUrl;

    /**
     * 生成用例的文件名
     */
    private String fileName;


    public GenerationResult(String fileName, String gitUrl) {
        // Starts as FAILURE; setContent counts no lines until setResult has been called with
        // SUCCESS.
        this.result = Result.FAILURE;
        this.createLines = 0;
        this.succeedCases = 0;
        // failedCases is final and each constructor sets it to 0, so it never changes.
        this.failedCases = 0;
        this.costs = 0;
        this.failedInfo = "";
        this.fileName = fileName;
        this.gitUrl = gitUrl;

    }

    public GenerationResult(Result result, String content, long costs) {
        this.result = result;
        this.createLines = 0;
        this.succeedCases = 0;

        // This constructor leaves failedInfo, gitUrl and fileName null; content must be non-null
        // when the result is SUCCESS.
        if (!Result.isFailed(result)) {
            String lineBreak = CommonContentUtil.getLineBreak(content);
            // The line break returned by getLineBreak is used as a split regex, and trailing empty
            // pieces are dropped, so "a\nb\n" counts 2 lines.
            this.createLines = content.split(lineBreak).length;
        }
        this.failedCases = 0;
        this.costs = costs;
    }

    public Result getResult() {
        return this.result;
    }

    public long getCreateLines() {
        return this.createLines;
    }

    public long getSucceedCases() {
        return this.succeedCases;
    }

    public void setSucceedCases(long succeedCases) {
        this.succeedCases = succeedCases;
    }

    public long getFailedCases() {
        return this.failedCases;
    }

    public long getCosts() {
        return this.costs;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public void setContent(String content) {
        if (!Result.isFailed(result)) {
            // Splits on "\n" only; with "\r\n" content each piece keeps its carriage return, but
            // the count is the same.
            this.createLines = content.split("\n").length;
        }
    }

    public void setCosts(long costs) {
        this.costs = costs;
    }

    public String getFailedInfo() {
        return failedInfo;
    }

    public void setFailedInfo(String failedInfo) {
        this.failedInfo = failedInfo;
    }

    public String getGitUrl() {
        return gitUrl;
    }

    public void setGitUrl(String gitUrl) {
        this.gitUrl = gitUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
