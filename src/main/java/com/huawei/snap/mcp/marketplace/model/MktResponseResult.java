package com.huawei.snap.mcp.marketplace.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of a marketplace query: the total on success, else the error (a null code marks a local
 * failure).
 */
@Data
@NoArgsConstructor
public class MktResponseResult {
    @JSONField(name = "total")
    private Integer total;

    @JSONField(name = "errorInfo")
    private ErrorInfo errorInfo;

    /**
     * Success form: errorInfo stays null.
     */
    public MktResponseResult(Integer total) {
        this.total = total;
    }

    /**
     * Error form: total stays null, so callers tell the two forms apart by which field is set.
     */
    public MktResponseResult(Integer errorCode, String errorMessage) {
        this.errorInfo = new ErrorInfo(errorCode, errorMessage);
    }

    /**
     * Error sent on to the webview
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ErrorInfo {
        @JSONField(name = "errorCode")
        private Integer errorCode;

        @JSONField(name = "errorMessage")
        private String errorMessage;
    }
}
