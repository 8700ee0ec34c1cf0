/*
 * Holds the inputs for one code-debug request: the code and its log, the language, whether the
 * request was started automatically, and where the code sits (a file path, an absolute path and a
 * start and end line). It is filled through the all-fields constructor, which stores each value as
 * given, and its setters can change any field later.
 */
package com.huawei.snap.chat.model;

public class CodeDebugModel {
    private String debugCode;
    private String debugLog;
    private String language;
    private boolean autoTrigger;
    private String filePath;
    /**
     * Boxed, so a request can carry no line range; callers that unbox startLine or endLine must
     * handle null.
     */
    private Integer startLine;
    private Integer endLine;
    private String absolutePath;

    public String getDebugCode() {
        return debugCode;
    }

    public String getDebugLog() {
        return debugLog;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isAutoTrigger() {
        return autoTrigger;
    }

    public String getFilePath() {
        return filePath;
    }

    public Integer getStartLine() {
        return startLine;
    }

    public Integer getEndLine() {
        return endLine;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setDebugCode(String debugCode) {
        this.debugCode = debugCode;
    }

    public void setDebugLog(String debugLog) {
        this.debugLog = debugLog;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setAutoTrigger(boolean autoTrigger) {
        this.autoTrigger = autoTrigger;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setStartLine(Integer startLine) {
        this.startLine = startLine;
    }

    public void setEndLine(Integer endLine) {
        this.endLine = endLine;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    /**
     * This is the only constructor, so every instance must supply all eight values in this order;
     * startLine and endLine are stored without being compared to each other.
     */
    public CodeDebugModel(String debugCode, String debugLog, String language, boolean autoTrigger, String filePath, Integer startLine, Integer endLine, String absolutePath) {
        this.debugCode = debugCode;
        this.debugLog = debugLog;
        this.language = language;
        this.autoTrigger = autoTrigger;
        this.filePath = filePath;
        this.startLine = startLine;
        this.endLine = endLine;
        this.absolutePath = absolutePath;
    }
}
