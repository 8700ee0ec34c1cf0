package com.huawei.snap.codebasecore.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Result of a local codebase search: the kernel's result on success (with the file paths found),
 * else the error.
 */
@Data
public class SearchTurboResponse {
    private boolean success;

    private Object result;

    private String error;

    /**
     * Starts as an empty list, not null, also in error responses; neither factory fills it.
     */
    private List<String> filePaths = new ArrayList<>();

    /**
     * A success has a null error, and an error has a null result; callers should check success
     * first.
     */
    public static SearchTurboResponse success(Object result) {
        SearchTurboResponse response = new SearchTurboResponse();
        response.setSuccess(true);
        response.setResult(result);
        return response;
    }

    public static SearchTurboResponse error(String error) {
        SearchTurboResponse response = new SearchTurboResponse();
        response.setSuccess(false);
        response.setError(error);
        return response;
    }
}
