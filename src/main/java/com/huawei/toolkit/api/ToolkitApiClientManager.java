package com.huawei.toolkit.api;

import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.bean.HcsClient;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.sse.HcsSseClient;
import com.huawei.toolkit.sse.SseClient;
import com.huaweicloud.sdk.core.region.Region;
import com.obs.services.ObsClient;

import org.jetbrains.annotations.NotNull;

/**
 * Toolkit提供的API客户端管理
 */
public interface ToolkitApiClientManager {
    /**
     * client api will specified region url and use global credential
     * @param uri uri
     * @param globalCredential globalCredential
     * @return 返回HTTP接口
     */
    default ClientApi getClientWithCredential(String uri, CredentialType globalCredential) {
        // Every default here returns null; callers must null-check unless the implementation
        // overrides the method.
        return null;
    }

    /**
     * client api will specified region url
     * @param region region
     * @param globalCredential g
     * @return client api
     */
    default ClientApi getClientWithCredential(Region region, CredentialType globalCredential) {
        return null;
    }

    /**
     * client api will specified region url
     * @param regionId regionId
     * @return client api
     */
    default ClientApi getClient(String regionId) {
        return null;
    }

    /**
     * client api will specified region url
     * @param region region
     * @return client api
     */
    default ClientApi getClient(Region region) {
        return null;
    }

    /**
     * 用于OBS
     * huawei obs client
     * @param endpoint 端点地址
     * @return 返回HTTP接口
     */
    default ObsClient getObsClient(String endpoint) {
        return null;
    }

    /**
     * obtain hcs http client
     * use this client will specified hcs region url and auth token
     * @param endpoint 端点地址
     * @return 返回HTTP接口
     */
    default HcsClient getHcsClient(String endpoint) {
        return null;
    }

    /**
     * obtain hcs http client for sse request
     *
     * @param method method
     * @param endpoint 端点地址
     * @return 返回HTTP接口
     */
    default HcsSseClient getHcsSseClient(@NotNull String method, @NotNull String endpoint) {
        // Defaults return null until overridden. Timeouts are plain ints, so @NotNull on them has
        // no effect.
        return null;
    }

    /**
     * obtain hcs http client for sse request
     * @param method method
     * @param endpoint 端点地址
     * @param connectTimeout connectTimeout
     * @return 返回HTTP接口
     */
    default HcsSseClient getHcsSseClient(@NotNull String method,
        @NotNull String endpoint, @NotNull int connectTimeout) {
        return null;
    }

    /**
     * obtain hcs http client for sse request
     * @param method method
     * @param endpoint 端点地址
     * @param connectTimeout connectTimeout
     * @param readTimeout readTimeout
     * @return 返回HTTP接口
     */
    default HcsSseClient getHcsSseClient(@NotNull String method,
                                         @NotNull String endpoint, @NotNull int connectTimeout, @NotNull int readTimeout) {
        // The read timeout is only available through this overload; shorter overloads leave its
        // value to the implementation.
        return null;
    }

    /**
     * return a sse client to create http sse request
     * @param method method
     * @param url url
     * @return client
     */
    default SseClient getSseClient(@NotNull String method, @NotNull String url) {
        // Unlike getHcsSseClient, this takes a full URL rather than an HCS endpoint.
        return null;
    }

    /**
     * return a sse client to create http sse request
     * @param method method
     * @param url url
     * @param connectTimeout connectTimeout
     * @return client
     */
    default SseClient getSseClient(@NotNull String method,
        @NotNull String url, @NotNull int connectTimeout) {
        return null;
    }

    /**
     * return a sse client to create http sse request
     * @param method method
     * @param url url
     * @param connectTimeout connectTimeout
     * @param readTimeout readTimeout
     * @return client
     */
    default SseClient getSseClient(@NotNull String method,
        @NotNull String url,
        @NotNull int connectTimeout,
        int readTimeout) {
        // Returns null unless overridden, like the other SSE factories.
        return null;
    }
}
