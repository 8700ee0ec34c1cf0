/* Stand-in for the cloud SDK's HTTP request and its builder (endpoint, path with {params}, query, headers, body). */
package com.huaweicloud.sdk.core.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public final class HttpRequest {
    private final String endpoint;

    private final String path;

    private final HttpMethod method;

    private final String contentType;

    private final Map<String, String> headers;

    private final Map<String, List<String>> queryParams;

    private final Map<String, Object> pathParams;

    private final Map<String, FormDataPart<?>> formData;

    private final String body;

    private HttpRequest(HttpRequestBuilder b) {
        this.endpoint = b.endpoint;
        this.path = b.path;
        this.method = b.method;
        this.contentType = b.contentType;
        this.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.headers.putAll(b.headers);
        this.queryParams = new LinkedHashMap<>(b.queryParams);
        this.pathParams = new LinkedHashMap<>(b.pathParams);
        this.formData = new LinkedHashMap<>(b.formData);
        this.body = b.body;
    }

    public static HttpRequestBuilder newBuilder() {
        return new HttpRequestBuilder();
    }

    public HttpRequestBuilder builder() {
        HttpRequestBuilder b = new HttpRequestBuilder();
        b.endpoint = endpoint;
        b.path = path;
        b.method = method;
        b.contentType = contentType;
        b.headers.putAll(headers);
        b.queryParams.putAll(queryParams);
        b.pathParams.putAll(pathParams);
        b.formData.putAll(formData);
        b.body = body;
        return b;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /** The path with its {name} parameters filled in. */
    public String getPath() {
        String result = path == null ? "" : path;
        for (Map.Entry<String, Object> param : pathParams.entrySet()) {
            result = result.replace("{" + param.getKey() + "}", String.valueOf(param.getValue()));
        }
        return result;
    }

    /** The full URL: endpoint, path and encoded query. */
    public String getUrl() {
        String query = getQueryParamsString();
        return endpoint + getPath() + (query.isEmpty() ? "" : (endpoint.contains("?") ? "&" : "?") + query);
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getContentType() {
        return contentType;
    }

    /** Each header with its values, as the SDK gives them (a header set to null is sent empty). */
    public Map<String, List<String>> getHeaders() {
        Map<String, List<String>> result = new LinkedHashMap<>();
        headers.forEach((key, value) -> result.put(key, List.of(value == null ? "" : value)));
        return result;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public Map<String, List<String>> getQueryParams() {
        return queryParams;
    }

    public Map<String, Object> getPathParams() {
        return pathParams;
    }

    public Map<String, FormDataPart<?>> getFormDataPart() {
        return formData;
    }

    public String getBodyAsString() {
        return body;
    }

    public String getPathParamsString() {
        return pathParams.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
            .collect(Collectors.joining("&"));
    }

    public String getQueryParamsString() {
        return queryParams.entrySet().stream()
            .flatMap(e -> e.getValue().stream().map(v -> encode(e.getKey()) + "=" + encode(v)))
            .collect(Collectors.joining("&"));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Builder of a request; every call adds to the same state. */
    public static final class HttpRequestBuilder {
        private String endpoint = "";

        private String path = "";

        private HttpMethod method = HttpMethod.GET;

        private String contentType;

        private final Map<String, String> headers = new LinkedHashMap<>();

        private final Map<String, List<String>> queryParams = new LinkedHashMap<>();

        private final Map<String, Object> pathParams = new LinkedHashMap<>();

        private final Map<String, FormDataPart<?>> formData = new LinkedHashMap<>();

        private String body;

        public HttpRequestBuilder withEndpoint(String endpoint) {
            this.endpoint = endpoint == null ? "" : endpoint;
            return this;
        }

        public HttpRequestBuilder withPath(String path) {
            this.path = path;
            return this;
        }

        public HttpRequestBuilder withMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        public HttpRequestBuilder withContentType(String contentType) {
            this.contentType = contentType;
            headers.put("Content-Type", contentType);
            return this;
        }

        public HttpRequestBuilder withBodyAsString(String body) {
            this.body = body;
            return this;
        }

        public HttpRequestBuilder withBody(InputStream body) {
            try (InputStream in = body) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                this.body = out.toString(StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        public HttpRequestBuilder addQueryParam(String key, List<String> value) {
            queryParams.put(key, value);
            return this;
        }

        public HttpRequestBuilder addHeader(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public HttpRequestBuilder addHeaders(Map<String, String> headers) {
            if (headers != null) {
                this.headers.putAll(headers);
            }
            return this;
        }

        public HttpRequestBuilder addPathParam(Map<String, Object> pathParams) {
            this.pathParams.putAll(pathParams);
            return this;
        }

        public HttpRequestBuilder addPathParam(String key, Object value) {
            pathParams.put(key, value);
            return this;
        }

        public HttpRequestBuilder addFormDataPart(String name, FormDataPart<?> part) {
            formData.put(name, part);
            return this;
        }

        public HttpRequestBuilder withFormDataPart(Map<String, FormDataPart<?>> formData) {
            if (formData != null) {
                this.formData.putAll(formData);
            }
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
