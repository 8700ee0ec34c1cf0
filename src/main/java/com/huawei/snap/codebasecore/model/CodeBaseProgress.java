/*
 * Models a progress report: a status, an error message and code, and a result holding separate
 * full and incremental progress records. Each record carries a file list, a finished count, a task
 * status, a progress string and a file total. Accessors are hand-written, and the underscored
 * names give bean-based JSON mapping the snake_case property names directly.
 */
package com.huawei.snap.codebasecore.model;

import java.util.List;

public class CodeBaseProgress {

    private String status;
    private Result result;
    private String errorMsg;
    private String errorCode;

    public void setStatus(String status) { this.status = status; }
    public void setResult(Result result) { this.result = result; }
    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }

    public String getStatus() { return status; }
    public Result getResult() { return result; }
    public String getErrorMsg() { return errorMsg; }
    public String getErrorCode() { return errorCode; }

    public static class Result {
        /**
         * Full and incremental progress are separate objects; either stays null if never set.
         */
        private Progress full;
        private Progress increment;

        public void setFull(Progress full) { this.full = full; }
        public void setIncrement(Progress increment) { this.increment = increment; }

        public Progress getFull() { return full; }
        public Progress getIncrement() { return increment; }
    }

    public static class Progress {
        private List<String> files;
        /**
         * Counts are ints, so absent values read as 0; anything dividing finished_count by
         * file_total must handle a zero total.
         */
        private int finished_count;
        private String task_status;
        /**
         * Kept as a string, not computed from the two counts.
         */
        private String progress;
        private int file_total;

        /**
         * Stores the caller's list itself, not a copy.
         */
        public void setFiles(List<String> files) { this.files = files; }
        public void setFinished_count(int finished_count) { this.finished_count = finished_count; }
        public void setTask_status(String task_status) { this.task_status = task_status; }
        public void setProgress(String progress) { this.progress = progress; }
        public void setFile_total(int file_total) { this.file_total = file_total; }

        public List<String> getFiles() { return files; }
        public int getFinished_count() { return finished_count; }
        public String getTask_status() { return task_status; }
        public String getProgress() { return progress; }
        public int getFile_total() { return file_total; }
    }
}
