/* Stand-in for the cloud SDK's domain-scoped (global) AK/SK credentials. */
package com.huaweicloud.sdk.core.auth;

import com.huaweicloud.sdk.core.http.HttpRequest;
import com.huaweicloud.sdk.core.impl.DefaultHttpClient;

import java.util.concurrent.CompletableFuture;

public class GlobalCredentials extends AbstractCredentials<GlobalCredentials> {
    private String domainId;

    public GlobalCredentials withDomainId(String domainId) {
        this.domainId = domainId;
        return this;
    }

    public String getDomainId() {
        return domainId;
    }

    @Override
    protected void addIdHeader(HttpRequest.HttpRequestBuilder builder) {
        if (domainId != null && !domainId.isEmpty()) {
            builder.addHeader("X-Domain-Id", domainId);
        }
    }

    @Override
    public CompletableFuture<HttpRequest> processAuthRequest(HttpRequest request, DefaultHttpClient httpClient) {
        return signRequest(request);
    }
}
