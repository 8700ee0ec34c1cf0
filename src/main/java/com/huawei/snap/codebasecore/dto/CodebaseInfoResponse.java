package com.huawei.snap.codebasecore.dto;

import lombok.Data;

/**
 * Kernel codebase information of a project: status "ok" with the result (codebaseId, branch ...),
 * else status "error" with the error.
 */
@Data
public class CodebaseInfoResponse {
    private String status;

    private Object result;

    private String error;

    /**
     * A success has no error, and an error has no result; callers should branch on status "ok" or
     * "error".
     */
    public static CodebaseInfoResponse success(Object result) {
        CodebaseInfoResponse response = new CodebaseInfoResponse();
        response.setStatus("ok");
        response.setResult(result);
        return response;
    }

    public static CodebaseInfoResponse error(String error) {
        CodebaseInfoResponse response = new CodebaseInfoResponse();
        response.setStatus("error");
        response.setError(error);
        return response;
    }
}
