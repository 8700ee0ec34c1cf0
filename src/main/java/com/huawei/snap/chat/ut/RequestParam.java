/*
 * Holds the target URL, headers, okhttp request body and timeout for one HTTP request, built
 * fluently through RequestParamBuilder and then read or replaced through plain getters and
 * setters. The builder keeps each value in its own field, and build() passes all four in one call
 * to the package-private constructor, so code outside this package can create instances only
 * through builder(). equals, hashCode and toString cover all four fields, with the primitive
 * timeout compared first.
 */
package com.huawei.snap.chat.ut;

import java.util.Map;

import okhttp3.RequestBody;

/**
 * 请求参数类
 *
 */
public class RequestParam {
    private String url;
    private Map<String, String> headers;
    private RequestBody requestBody;
    private long timeout;

    /**
     * Package-private, so builder() is the entry point from other packages; the headers map and
     * body are kept as the same objects passed in.
     */
    RequestParam(String url, Map<String, String> headers, RequestBody requestBody, long timeout) {
        this.url = url;
        this.headers = headers;
        this.requestBody = requestBody;
        this.timeout = timeout;
    }

    public static RequestParamBuilder builder() {
        return new RequestParamBuilder();
    }

    public String getUrl() {
        return this.url;
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public RequestBody getRequestBody() {
        return this.requestBody;
    }

    public long getTimeout() {
        return this.timeout;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof RequestParam)) return false;
        final RequestParam other = (RequestParam) o;
        // Asking the other object's canEqual lets a subclass that narrows canEqual refuse equality
        // with a plain RequestParam, so a.equals(b) and b.equals(a) agree.
        if (!other.canEqual((Object) this)) return false;
        if (this.getTimeout() != other.getTimeout()) return false;
        final Object this$url = this.getUrl();
        final Object other$url = other.getUrl();
        if (this$url == null ? other$url != null : !this$url.equals(other$url)) return false;
        final Object this$headers = this.getHeaders();
        final Object other$headers = other.getHeaders();
        if (this$headers == null ? other$headers != null : !this$headers.equals(other$headers)) return false;
        final Object this$requestBody = this.getRequestBody();
        final Object other$requestBody = other.getRequestBody();
        if (this$requestBody == null ? other$requestBody != null : !this$requestBody.equals(other$requestBody))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof RequestParam;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $timeout = this.getTimeout();
        // The long timeout is folded to an int by XOR-ing its high 32 bits into the low ones; for
        // 5000 the high half is 0, so 5000 is added.
        result = result * PRIME + (int) ($timeout >>> 32 ^ $timeout);
        final Object $url = this.getUrl();
        // A null field contributes 43, so with every reference null and timeout 0 the result runs
        // 59, 3524, 207959, 12269624.
        result = result * PRIME + ($url == null ? 43 : $url.hashCode());
        final Object $headers = this.getHeaders();
        result = result * PRIME + ($headers == null ? 43 : $headers.hashCode());
        final Object $requestBody = this.getRequestBody();
        result = result * PRIME + ($requestBody == null ? 43 : $requestBody.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "RequestParam(url=" + this.getUrl() + ", headers=" + this.getHeaders() + ", requestBody=" + this.getRequestBody() + ", timeout=" + this.getTimeout() + ")";
    }

    public static class RequestParamBuilder {
        private String url;
        private Map<String, String> headers;
        private RequestBody requestBody;
        /**
         * If left unset, timeout stays 0 and the references stay null, and build() passes those
         * values on unchanged.
         */
        private long timeout;

        RequestParamBuilder() {
        }

        public RequestParamBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestParamBuilder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public RequestParamBuilder requestBody(RequestBody requestBody) {
            this.requestBody = requestBody;
            return this;
        }

        public RequestParamBuilder timeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * Each call makes a new RequestParam from the builder's current values, so one builder can
         * be reused, and later builder calls do not touch instances already built.
         */
        public RequestParam build() {
            return new RequestParam(url, headers, requestBody, timeout);
        }

        @Override
        public String toString() {
            return "RequestParam.RequestParamBuilder(url=" + this.url + ", headers=" + this.headers + ", requestBody=" + this.requestBody + ", timeout=" + this.timeout + ")";
        }
    }
}
