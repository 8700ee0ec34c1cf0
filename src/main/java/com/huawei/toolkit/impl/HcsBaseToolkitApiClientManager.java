/*
 * Client factory for the HCS plugin. Each call creates either a new HcsClient bound to an endpoint
 * and the stored apiReportFormat, or a new HcsSseClient with optional request and read timeouts.
 * Nothing is cached or shared between calls.
 */
package com.huawei.toolkit.impl;

import com.huawei.toolkit.api.ToolkitApiClientManager;
import com.huawei.toolkit.bean.HcsClient;
import com.huawei.toolkit.sse.HcsSseClient;

import org.jetbrains.annotations.NotNull;

/**
 * 客户端API的基础实现类
 *
 */
public class HcsBaseToolkitApiClientManager implements ToolkitApiClientManager {
    /**
     * Fixed at construction and given to every HcsClient this manager creates.
     */
    private final String apiReportFormat;

    public HcsBaseToolkitApiClientManager(String apiReportFormat) {
        this.apiReportFormat = apiReportFormat;
    }

    @Override
    public HcsClient getHcsClient(String endpoint) {
        return new HcsClient(endpoint, this.apiReportFormat);
    }

    @Override
    public HcsSseClient getHcsSseClient(@NotNull String method, @NotNull String url) {
        return new HcsSseClient(method, url);
    }

    @Override
    public HcsSseClient getHcsSseClient(@NotNull String method, @NotNull String url,
        @NotNull int requestTimeout) {
        return new HcsSseClient(method, url, requestTimeout);
    }

    @Override
    public HcsSseClient getHcsSseClient(@NotNull String method, @NotNull String url,
        @NotNull int requestTimeout, @NotNull int readTimeout) {
        return new HcsSseClient(method, url, requestTimeout, readTimeout);
    }
}
