/* Stand-in for the cloud SDK's AK/SK credentials: they add the security token and the AK/SK signature to a request. */
package com.huaweicloud.sdk.core.auth;

import com.huaweicloud.sdk.core.http.HttpRequest;

import java.util.concurrent.CompletableFuture;

public abstract class AbstractCredentials<T extends AbstractCredentials<T>> implements ICredential {
    private String ak;

    private String sk;

    private String securityToken;

    public String getAk() {
        return ak;
    }

    public String getSk() {
        return sk;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    @SuppressWarnings("unchecked")
    public T withAk(String ak) {
        this.ak = ak;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withSk(String sk) {
        this.sk = sk;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withSecurityToken(String securityToken) {
        this.securityToken = securityToken;
        return (T) this;
    }

    /** The id header of this kind of credentials (project or domain), or null. */
    protected abstract void addIdHeader(HttpRequest.HttpRequestBuilder builder);

    /** Adds the id header and the security token, then the AK/SK signature. */
    protected CompletableFuture<HttpRequest> signRequest(HttpRequest request) {
        HttpRequest.HttpRequestBuilder builder = request.builder();
        addIdHeader(builder);
        if (securityToken != null && !securityToken.isEmpty()) {
            builder.addHeader("X-Security-Token", securityToken);
        }
        HttpRequest unsigned = builder.build();
        AKSKSigner.sign(unsigned, this).forEach(builder::addHeader);
        return CompletableFuture.completedFuture(builder.build());
    }
}
