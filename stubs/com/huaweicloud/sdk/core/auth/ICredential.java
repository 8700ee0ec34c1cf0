/* Stand-in for the cloud SDK's credential interface: credentials make a request authorised. */
package com.huaweicloud.sdk.core.auth;

import com.huaweicloud.sdk.core.http.HttpRequest;
import com.huaweicloud.sdk.core.impl.DefaultHttpClient;

import java.util.concurrent.CompletableFuture;

public interface ICredential {
    CompletableFuture<HttpRequest> processAuthRequest(HttpRequest request, DefaultHttpClient httpClient);
}
