package com.huawei.codeelf.common.otlp.service;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * An error the chat page reported, kept for a while so a later fault report can carry the errors before it.
 */
@Data
@AllArgsConstructor
public class ErrorCacheItem {
    private String type;

    private Map<String, Object> data;

    /**
     * The time the error was kept, from which its age in the cache is judged.
     */
    private long timestamp;
}
