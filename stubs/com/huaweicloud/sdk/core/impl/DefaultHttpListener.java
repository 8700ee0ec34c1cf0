/* Stand-in for the cloud SDK's OkHttp interceptor that logs requests; it passes each request on. */
package com.huaweicloud.sdk.core.impl;

import com.huaweicloud.sdk.core.http.HttpConfig;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

public class DefaultHttpListener implements Interceptor {
    public DefaultHttpListener(HttpConfig httpConfig) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
