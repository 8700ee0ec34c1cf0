package com.huawei.toolkit.api.domain;

import com.huaweicloud.sdk.core.exception.SdkException;
import com.huaweicloud.sdk.core.http.FormDataPart;
import com.huaweicloud.sdk.core.http.HttpMethod;
import com.huaweicloud.sdk.core.http.HttpResponse;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 其他插件需要引用提供对应API的插件实现，里面实现了请求客户端，打log，错误处理，以及session信息等机制
 * 也包含了client，和region的管理
 */
public interface ClientApi {
    /**
     * config api path
     *
     * @param urn path
     * @return config api
     */
    default ClientApi withPath(String urn) {
        // Builder-style defaults return null rather than this, so chaining on an implementation
        // that does not override them throws a NullPointerException.
        return null;
    }

    /**
     * config api content type
     *
     * @param type contentType
     * @return config api
     */
    ClientApi withContentType(String type);

    /**
     * config api method
     *
     * @param method method
     * @return config api
     */
    default ClientApi withMethod(HttpMethod method) {
        return null;
    }

    /**
     * config api  Body
     *
     * @param body api body
     * @return config api
     */
    ClientApi withBodyAsString(String body);

    /**
     * config api body
     *
     * @param body api body
     * @return config api
     */
    ClientApi withBody(InputStream body);

    /**
     * Add multiple query params
     * @param queryParam queryParam
     * @return client api
     */
    ClientApi addQueryParams(LinkedHashMap<String, List<String>> queryParam);

    /**
     * add a conditional query param
     * @param key key
     * @param value value
     * @return client api
     */
    default ClientApi addQueryParam(String key, List<String> value) {
        // The value is a list, so one key can carry several query values.
        return null;
    }

    /**
     * add a header
     * @param key header name
     * @param value header value
     * @return client api
     */
    ClientApi addHeader(String key, String value);

    /**
     * add headers
     * @param headers headers
     * @return client api
     */
    ClientApi addHeaders(Map<String, String> headers);

    /**
     * add path params
     * @param params path params
     * @return client api
     */
    default ClientApi addPathParams(LinkedHashMap<String, Object> params) {
        return null;
    }

    /**
     * add a path param
     * @param key key
     * @param value value
     * @return client api
     */
    default ClientApi addPathParam(String key, Object value) {
        // Returns null by default; overriding implementations are expected to return the same
        // builder for chaining.
        return null;
    }

    /**
     * add form data
     * @param key key
     * @param formData formData
     * @return client api
     */
    default ClientApi addFormDataPart(String key, FormDataPart formData) {
        return null;
    }

    /**
     * config api formdata
     *
     * @param formData api formData
     * @return config api
     */
    default ClientApi withFormDataPart(Map<String, FormDataPart<?>> formData) {
        // Replaces or adds a whole map of form parts, unlike addFormDataPart which takes one key.
        return null;
    }

    /**
     * config api regionId
     *
     * @param regionId regionId
     * @return config api
     */
    default ClientApi withRegionId(String regionId) {
        // Returns null by default, which breaks a chain that continues after it.
        return null;
    }

    /**
     * when synchronous invocation failure, can return null or throw an SDK exception
     *
     * @return synchronous result
     */
    default HttpResponse syncInvokeHttp() {
        // Callers must handle both a null result and a thrown SdkException.
        return null;
    }

    /**
     * Sends the request without attaching credentials; returns null by default.
     */
    default HttpResponse syncInvokeHttpWithoutAuth() {
        return null;
    }

    /**
     * when synchronous invocation failure, can return null or throw an SDK exception
     *
     * @param errorConsumer errorConsumer
     * @return synchronous result
     */
    default HttpResponse syncInvokeHttp(Consumer<SdkException> errorConsumer) {
        // Implementations may report failures to the consumer and then return null.
        return null;
    }

    /**
     * when synchronous invocation failure, can return null or throw an SDK exception
     *
     * @return synchronous result
     */
    default HttpResponse syncInvokeHttpWithToken() {
        // Uses a login token instead of signed credentials; see HcsClient.
        return null;
    }

    /**
     * when synchronous invocation failure, can return null or throw an SDK exception
     *
     * @param errorConsumer errorConsumer
     * @return synchronous result
     */
    default HttpResponse syncInvokeHttpWithToken(Consumer<SdkException> errorConsumer) {
        return null;
    }
}
