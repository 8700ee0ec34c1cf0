/* Stand-in for the object storage client's settings. */
package com.obs.services;

/**
 * Mutable holder of the endpoint, socket timeout, retry count and proxy settings; unset numbers
 * read as 0 and an unset proxy as null.
 */
public class ObsConfiguration {
    private String endPoint;

    private int socketTimeout;

    private int maxErrorRetry;

    private HttpProxyConfiguration httpProxy;

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getMaxErrorRetry() {
        return maxErrorRetry;
    }

    public void setMaxErrorRetry(int maxErrorRetry) {
        this.maxErrorRetry = maxErrorRetry;
    }

    public HttpProxyConfiguration getHttpProxy() {
        return httpProxy;
    }

    public void setHttpProxy(HttpProxyConfiguration httpProxy) {
        this.httpProxy = httpProxy;
    }
}
