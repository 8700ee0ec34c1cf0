/* Stand-in for the cloud SDK's HTTP response. */
package com.huaweicloud.sdk.core.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class HttpResponse {
    private final HttpRequest request;

    private final int statusCode;

    private final Map<String, List<String>> headers;

    private final byte[] body;

    public HttpResponse(HttpRequest request, int statusCode, Map<String, List<String>> headers, byte[] body) {
        this.request = request;
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public HttpRequest getHttpRequest() {
        return request;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getHeader(String name) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public InputStream getBody() {
        return new ByteArrayInputStream(body);
    }

    public String getBodyAsString() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
