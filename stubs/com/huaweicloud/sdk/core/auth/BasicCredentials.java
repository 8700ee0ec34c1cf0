/* Stand-in for the cloud SDK's project-scoped AK/SK credentials. */
package com.huaweicloud.sdk.core.auth;

import com.huaweicloud.sdk.core.http.HttpRequest;
import com.huaweicloud.sdk.core.impl.DefaultHttpClient;

import java.util.concurrent.CompletableFuture;

public class BasicCredentials extends AbstractCredentials<BasicCredentials> {
    private String projectId;

    public BasicCredentials withProjectId(String projectId) {
        this.projectId = projectId;
        return this;
    }

    public String getProjectId() {
        return projectId;
    }

    @Override
    protected void addIdHeader(HttpRequest.HttpRequestBuilder builder) {
        if (projectId != null && !projectId.isEmpty()) {
            builder.addHeader("X-Project-Id", projectId);
        }
    }

    @Override
    public CompletableFuture<HttpRequest> processAuthRequest(HttpRequest request, DefaultHttpClient httpClient) {
        return signRequest(request);
    }
}
