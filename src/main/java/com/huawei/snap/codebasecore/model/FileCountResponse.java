/*
 * Holds a status, a file count and a timestamp behind plain accessors that check no values.
 */
package com.huawei.snap.codebasecore.model;

public class FileCountResponse {
    private String status;
    /**
     * Starts at -1, so a response whose count was never set reads -1, not 0.
     */
    private int fileCount = -1;
    private String timestamp;
    public void setStatus(String status) { this.status = status; }
    public void setFileCount(int fileCount) { this.fileCount = fileCount; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public String getStatus() { return status; }
    public int getFileCount() { return fileCount; }
    public String getTimestamp() { return timestamp; }
}
