/*
 * Hands out API clients for the platform. SDK clients come from the SDKClientService singleton,
 * tagged with the apiReportFormat given at construction, and OBS clients come from
 * OBSClientService. A new SSE client is created on every call. The Region overloads only pass
 * region.getEndpoint() on, so they act the same as the String overloads given that endpoint.
 */
package com.huawei.toolkit.impl;

import com.huawei.toolkit.api.ToolkitApiClientManager;
import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.service.OBSClientService;
import com.huawei.toolkit.service.SDKClientService;
import com.huawei.toolkit.sse.SseClient;
import com.huaweicloud.sdk.core.region.Region;
import com.obs.services.ObsClient;

import org.jetbrains.annotations.NotNull;

/**
 * 客户端API的基础实现类
 *
 */
public class BaseToolkitApiClientManager implements ToolkitApiClientManager {
    /**
     * Set once per manager and passed unchanged with every SDK client request.
     */
    private final String apiReportFormat;

    public BaseToolkitApiClientManager(String apiReportFormat) {
        this.apiReportFormat = apiReportFormat;
    }

    @Override
    public ClientApi getClientWithCredential(String endpoint, CredentialType credentialType) {
        return SDKClientService
            .getInstance()
            .getClientWithCredential(endpoint, credentialType,
                this.apiReportFormat);
    }

    @Override
    public ClientApi getClientWithCredential(Region region, CredentialType credentialType) {
        // region must be non-null, since its endpoint is read before the service is called.
        return SDKClientService
            .getInstance()
            .getClientWithCredential(region.getEndpoint(), credentialType,
                this.apiReportFormat);
    }

    @Override
    public ClientApi getClient(String endpoint) {
        return SDKClientService.getInstance().getClient(endpoint, this.apiReportFormat);
    }

    @Override
    public ClientApi getClient(Region region) {
        return SDKClientService.getInstance().getClient(region.getEndpoint(), this.apiReportFormat);
    }

    @Override
    public ObsClient getObsClient(String endPoint) {
        // Unwraps the Optional from OBSClientService, so callers get null instead of an empty
        // Optional when no client is available and must check for it.
        return OBSClientService.getInstance().getObsClient(endPoint).orElse(null);
    }

    @Override
    public SseClient getSseClient(@NotNull String method, @NotNull String url) {
        // Nothing is cached here: each overload builds a new SseClient, and the longer ones add a
        // request timeout and then a read timeout.
        return new SseClient(method, url);
    }

    @Override
    public SseClient getSseClient(@NotNull String method, @NotNull String url,
        @NotNull int requestTimeout) {
        return new SseClient(method, url, requestTimeout);
    }

    @Override
    public SseClient getSseClient(@NotNull String method, @NotNull String url,
        @NotNull int requestTimeout, @NotNull int readTimeout) {
        return new SseClient(method, url, requestTimeout, readTimeout);
    }
}
